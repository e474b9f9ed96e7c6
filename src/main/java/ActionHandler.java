/**
 * Callback contract that receives a source object, an integer command and accompanying data.
 */
public abstract interface ActionHandler
{
    public abstract void handle(Object source, int cmd, Object data);
}
