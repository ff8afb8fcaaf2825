/* Stand-in for the lorlatia exceptions module: a missing or wrong argument. */
package lorlatia.exceptions

class ArgsException extends RuntimeException {
    ArgsException(String message) {
        super(message)
    }

    static Object requireArgument(Map args, String name) {
        if (args[name] == null) {
            throw new ArgsException("Argument '${name}' is required")
        }
        args[name]
    }
}
