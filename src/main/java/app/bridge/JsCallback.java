package app.bridge;

public interface JsCallback {
    void invoke(Object[] args);
}
