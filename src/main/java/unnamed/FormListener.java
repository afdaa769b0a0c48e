package unnamed;

/** Takes over a BaseForm key action when hasFeature accepts it. */
public interface FormListener {
  public abstract boolean hasFeature(int feature);
}
