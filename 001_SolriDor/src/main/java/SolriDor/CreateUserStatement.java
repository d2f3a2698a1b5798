/*
 * Renders a CREATE USER statement from a CreateUserNode, adding IF NOT EXISTS when the node asks
 * for it. The password always appears as asterisks. Any other node type renders as an empty
 * string.
 */
package SolriDor;

final class CreateUserStatement extends StatementRenderer {
	public String render() {
    if(!(node instanceof CreateUserNode))
      return "";

    StringBuilder sb = new StringBuilder();
    CreateUserNode obj = (CreateUserNode)node;
    sb.append("CREATE USER ");
    if(obj.hasIfNotExists())
      sb.append("IF NOT EXISTS ");
    sb.append(obj.getUserName());
    sb.append(" IDENTIFIED BY '*****'");

    return sb.toString();
	}
}
