package SolriDor;

/** ASN.1 AlgorithmIdentifier: an object identifier and optional parameters. */
class AlgorithmIdentifier extends Asn1Value {
  ObjectId algorithm = new ObjectId();
  Asn1Value parameters = new Asn1Value();

  static class ObjectId {
    String value;
  }
}
