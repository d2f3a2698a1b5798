package SolriDor;

/** A variable of generated code. */
public class CodeVariable {
    public String name;
}
