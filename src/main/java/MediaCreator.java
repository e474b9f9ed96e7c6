/**
 * Named producer whose subclasses build an object from a Sized value and implement cleanup.
 */
public abstract class MediaCreator
{

    public String name;

    public MediaCreator(String name)
    {
        this.name = name;
    }

    public abstract Object execute(Sized sized)
            throws Exception;

    public abstract void cleanup();
}
