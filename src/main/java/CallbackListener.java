public interface CallbackListener {
    /**
     * Called with the model that finished, plus the id and data of the callback.
     */
    public void onCallback(BaseModel model, String callbackId, Object data);
}
