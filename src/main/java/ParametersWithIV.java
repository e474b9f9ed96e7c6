/**
 * Holds an initialisation vector and the cipher parameters it goes with.
 */
public class ParametersWithIV implements CipherParameters
{
	private byte[] iv;
	private CipherParameters parameters;
	
	public byte[] getIV()
	{
		// The held array is returned as it is, so a caller's changes reach this object.
		return iv;
	}

	public CipherParameters getParameters()
	{
		return parameters;
	}
}
