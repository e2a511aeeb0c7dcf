/*
 * Immutable title and text pair; withText keeps the title and returns a new prompt, leaving this
 * one unchanged.
 */
package io.github.renririx.mdk;

final class Prompt {
    final String title;
    final String text;

    Prompt(String title, String text) {
        this.title = title;
        this.text = text;
    }

    Prompt withText(String text) {
        return new Prompt(title, text);
    }
}
