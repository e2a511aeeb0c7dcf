package io.github.renririx.mdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import io.github.renririx.mdk.game.DotNetRandom;

/** The launcher's backdrop: a view behind its dialogs, placing them on its
 * side and drawing a gradient, a glow, scattered stars and the logo. */
final class Backdrop extends View {
    /**
     * A fixed id, so place() can find the backdrop through findViewById.
     */
    private static final int VIEW_ID = 0x4d444b;
    /** The dialog's width and side margin, as shares of the activity's width. */
    private static final float DIALOG_WIDTH = 0.600f;
    private static final float DIALOG_MARGIN = 0.025f;
    /** Backdrop colors, and the icon's center (shares of the width and the
     * height) and side (share of the height). */
    private static final int SKY_TOP = Color.parseColor("#0E2A31");
    private static final int SKY_BOTTOM = Color.parseColor("#020608");
    private static final int GOLD = Color.parseColor("#FFC861");
    private static final int GLOW = Color.parseColor("#38F39A2B");
    private static final float ICON_X = 0.190f;
    private static final float ICON_Y = 0.420f;
    private static final float ICON_SIDE = 0.380f;

    /** The name's text size as a share of the height, and its letter spacing. */
    private static final float NAME_SIZE = 0.085f;
    private static final float NAME_SPACING = 0.30f;
    /** ...under the logo, with a gap in text sizes. */
    private static final float NAME_GAP = 1.4f;
    private static final String NAME = "MDK";
    /** The stars come from a fixed seed, so they lie the same on every start. */
    private static final int STAR_SEED = 1997;
    private static final int STAR_COUNT = 140;
    /** Star radii in dp, and alphas. */
    private static final float STAR_MIN_RADIUS = 0.6f;
    private static final float STAR_RADIUS_RANGE = 2.2f;
    private static final int STAR_MIN_ALPHA = 40;
    private static final int STAR_ALPHA_RANGE = 180;
    /** Glow reach as a share of the height, around the icon's center. */
    private static final float GLOW_RADIUS = 0.6f;

    /** A star: position as shares of the view, radius in dp, and alpha. */
    private static final class Star {
        final float x, y, radius;
        final int alpha;

        Star(float x, float y, float radius, int alpha) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.alpha = alpha;
        }
    }

    private final Paint sky = new Paint();
    private final Paint glow = new Paint();
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint name = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap;
    private final Star[] stars = new Star[STAR_COUNT];

    private Backdrop(Activity activity) {
        super(activity);
        setId(VIEW_ID);
        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
        name.setColor(GOLD);
        name.setTextAlign(Paint.Align.CENTER);
        name.setFakeBoldText(true);
        name.setLetterSpacing(NAME_SPACING);
        star.setColor(Color.WHITE);
        // Values are drawn in a fixed order per star (x, y, radius, alpha). Changing that order or
        // count moves every star, even with the same seed.
        DotNetRandom random = new DotNetRandom(STAR_SEED);
        try {
            for (int i = 0; i < STAR_COUNT; i++) {
                float x = random.nextSingle();
                float y = random.nextSingle();
                float radius = STAR_MIN_RADIUS + random.nextSingle() * STAR_RADIUS_RANGE;
                int alpha = STAR_MIN_ALPHA + random.next(STAR_ALPHA_RANGE);
                stars[i] = new Star(x, y, radius, alpha);
            }
        } finally {
            random.close();
        }
    }

    /** Shows the backdrop in [activity]. */
    static void show(Activity activity) {
        // addContentView must run on the UI thread. The backdrop covers the whole window over the
        // existing content.
        activity.runOnUiThread(() -> activity.addContentView(new Backdrop(activity),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)));
    }

    /** Places [dialog] on the backdrop's right side, without dimming it, at a
     * share of the width. */
    static void place(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        // Without a backdrop or a dialog window, the dialog keeps its default place and size.
        if (!(activity.findViewById(VIEW_ID) instanceof Backdrop) || window == null) return;
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth();
        // Before the first layout the decor width is 0, so the longer display side stands in for
        // it. With 2400 px, the dialog is 1440 px wide and 60 px from the edge.
        if (width == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            width = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        // Not dimmed, so the backdrop stays fully visible beside the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        WindowManager.LayoutParams params = window.getAttributes();
        // With END gravity, x is the offset in from the right edge.
        params.x = (int) (width * DIALOG_MARGIN);
        window.setAttributes(params);
        window.setLayout((int) (width * DIALOG_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the icon's pixels when the view leaves its window.
        if (bitmap != null) bitmap.recycle();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These shaders depend on the size, so they are rebuilt here rather than on every draw. At
        // h = 1080, the glow reaches 648 px and the name is 91.8 px tall.
        sky.setShader(new LinearGradient(0f, 0f, 0f, h,
                SKY_TOP, SKY_BOTTOM, Shader.TileMode.CLAMP));
        glow.setShader(new RadialGradient(w * ICON_X, h * ICON_Y, h * GLOW_RADIUS,
                GLOW, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        name.setTextSize(h * NAME_SIZE);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.drawRect(0f, 0f, w, h, sky);
        canvas.drawRect(0f, 0f, w, h, glow);
        // Star radii are in dp.
        float density = getResources().getDisplayMetrics().density;
        for (Star point : stars) {
            star.setAlpha(point.alpha);
            canvas.drawCircle(point.x * w, point.y * h, point.radius * density, star);
        }
        // At 2400 × 1080, the icon is a 410.4 px square centered at (456, 453.6).
        float size = h * ICON_SIDE;
        float cx = w * ICON_X, cy = h * ICON_Y;
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null,
                    new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2), icon);
        // The baseline sits 1.4 text sizes below the icon's bottom edge.
        canvas.drawText(NAME, cx, cy + size / 2 + name.getTextSize() * NAME_GAP, name);
    }
}
