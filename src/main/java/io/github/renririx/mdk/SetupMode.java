/*
 * Modes of SetupActivity. They are passed in intents by ordinal, so their order is part of the
 * contract.
 */
package io.github.renririx.mdk;

enum SetupMode {
    START, REIMPORT, STOPPED
}
