public interface CallbackListener {
    /**
     * Called with the model that changed, plus the name and data of the event.
     */
    public void onModelEvent(BaseModel model, String event, Object data);
}
