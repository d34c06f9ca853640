package pl.pelberel.pistacje;

/**
 * Error object of a server response.
 */
public class Error {
    public String message;
}
