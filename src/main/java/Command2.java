/**
 * Named command run against a Sized value; cleanup releases its resources.
 */
public abstract class Command2
{

    public String name;

    public Command2(String s)
    {
        name = s;
    }

    public abstract Object execute(Sized sized)
            throws Exception;

    public abstract void cleanup();
}
