package SolriDor;

/** An ASN.1 value that may be absent from its encoding. */
class Asn1Value {
  boolean present = true;

  void setPresent(boolean present) {
    this.present = present;
  }
}
