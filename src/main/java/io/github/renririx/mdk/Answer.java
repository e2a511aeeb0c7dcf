package io.github.renririx.mdk;

/** The outcome of a [Dialogs.ask] dialog. */
enum Answer {
    /**
     * YES is the positive button's answer, NO the negative one's.
     */
    YES,
    NO
}
