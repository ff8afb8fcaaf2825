/* Stand-in for the lorlatia elements module's styles. */
package lorlatia.elements.style

enum TextAlign { LEFT, CENTER, RIGHT }

enum TextDefault { FIND, ADD }

enum TextWrap { LINE_BREAK }
