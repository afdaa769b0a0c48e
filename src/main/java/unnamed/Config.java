package unnamed;

/**
 * The program's start configuration: the status code an account starts with (settings slot 96).
 */
final class Config {
    static final Config current = new Config();

    final int getStatusCode() {
        // Each call builds a new AccountInfo, so nothing is cached here.
        return new AccountInfo().statusCode;
    }
}
