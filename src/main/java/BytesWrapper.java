/**
 * Holds a byte array and a link to the next Marker, so instances can form a chain.
 */
public class BytesWrapper implements Marker
{
	private byte[] data;
	private Marker next;
	
	public byte[] getData()
	{
		return data;
	}

	public Marker getNext()
	{
		return next;
	}
}
