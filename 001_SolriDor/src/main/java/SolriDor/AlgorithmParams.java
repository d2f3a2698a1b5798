package SolriDor;

class AlgorithmParams extends AlgorithmIdentifier {
  AlgorithmIdentifier params = new AlgorithmIdentifier();

  // MGF1 with SHA-1 as its hash algorithm
  public AlgorithmParams() {
    algorithm.value = "1.2.840.113549.1.1.8";
    parameters = params;
    // The SHA-1 identifier carries no parameters field, so it is marked absent.
    params.parameters.setPresent(false);
    params.algorithm.value = "1.3.14.3.2.26";
  }
}
