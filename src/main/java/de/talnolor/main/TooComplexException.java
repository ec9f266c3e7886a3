/*
 * Thrown when the server reports a result too complex; keeps the parser.
 */
package de.talnolor.main;

class TooComplexException extends Exception {
    final SuggestionParser parser;

    TooComplexException(SuggestionParser parser) {
        this.parser = parser;
    }
}
