package unnamed;

/** Callback receiving an androidx.activity.a together with its ResultData. */
public interface ResultCallback6 {
    void onResult(androidx.activity.a source, ResultData data);
}
