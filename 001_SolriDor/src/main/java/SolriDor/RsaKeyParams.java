/*
 * Derives missing RSA parts from the primes p and q. Both primes must be present; otherwise
 * nothing is filled.
 */
package SolriDor;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/** Fills the RSA components that follow from the others. */
class RsaKeyParams {
	static void complete(RsaKeyData k) {
		if (k.primeP == null || k.primeQ == null)
			return;
		BigInteger p = new BigInteger(1, k.primeP), q = new BigInteger(1, k.primeQ);
		BigInteger one = BigInteger.ONE;
		if (k.modulus == null)
			k.modulus = BigIntegers.asUnsignedByteArray(p.multiply(q));
		if (k.privateExponent == null && k.publicExponent != null) {
			BigInteger phi = p.subtract(one).multiply(q.subtract(one));
			// With p=5, q=11 and e=3: n=55, phi=40 and d=27; the later steps give dP=3, dQ=7 and
			// qInv=1.
			k.privateExponent = BigIntegers.asUnsignedByteArray(new BigInteger(1, k.publicExponent).modInverse(phi));
		}
		// The CRT parts need d, so with neither exponent given only the modulus is filled.
		if (k.privateExponent == null)
			return;
		BigInteger d = new BigInteger(1, k.privateExponent);
		if (k.publicExponent == null) {
			// Computes lcm(p-1, q-1), dividing before multiplying so the division is exact.
			// modInverse throws ArithmeticException when no inverse exists.
			BigInteger lcm = p.subtract(one).divide(p.subtract(one).gcd(q.subtract(one))).multiply(q.subtract(one));
			k.publicExponent = BigIntegers.asUnsignedByteArray(d.modInverse(lcm));
		}
		if (k.primeExponentP == null)
			k.primeExponentP = BigIntegers.asUnsignedByteArray(d.mod(p.subtract(one)));
		if (k.primeExponentQ == null)
			k.primeExponentQ = BigIntegers.asUnsignedByteArray(d.mod(q.subtract(one)));
		if (k.crtCoefficient == null)
			k.crtCoefficient = BigIntegers.asUnsignedByteArray(q.modInverse(p));
	}
}
