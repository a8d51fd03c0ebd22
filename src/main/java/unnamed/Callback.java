package unnamed;

/** Receives a Response once a transport has filled in its reply or its error. */
public interface Callback {
  public void handle(Response response);
}
