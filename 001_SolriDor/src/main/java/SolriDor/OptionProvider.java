package SolriDor;

/** Named options, looked up by name. */
public interface OptionProvider {
   String getOption(String name);

   String[] getOptionNames();
}
