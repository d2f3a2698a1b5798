package SolriDor;

/** RSA components as unsigned big-endian magnitudes; null where absent. */
public class RsaKeyData {
	public byte[] privateExponent;
	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] primeP;
	public byte[] primeQ;
	public byte[] primeExponentP;
	public byte[] primeExponentQ;
	public byte[] crtCoefficient;
}
