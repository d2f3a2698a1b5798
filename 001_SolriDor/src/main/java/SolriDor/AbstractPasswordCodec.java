package SolriDor;

/** Stores account passwords and checks a client's reply to the login scramble. */
abstract class AbstractPasswordCodec
{
	public abstract String encode(String password) throws Exception;

	public abstract boolean verify() throws Exception;
}
