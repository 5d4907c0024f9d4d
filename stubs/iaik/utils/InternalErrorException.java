// Stand-in for the utility library's InternalErrorException: an unexpected error, unchecked.
package iaik.utils;

public class InternalErrorException extends RuntimeException {

  public InternalErrorException(Throwable cause) {
    super(cause);
  }
}
