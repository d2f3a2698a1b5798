package SolriDor;

/** Base of the OpenPGP objects. */
class PgpObject {
}
