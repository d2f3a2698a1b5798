package SolriDor;

/** A parsed CREATE USER [IF NOT EXISTS] name IDENTIFIED BY 'password'; the password is checked to be a quoted string and not kept. */
public class CreateUserNode extends Context {
	private final boolean ifNotExists;
	private final String userName;

	public CreateUserNode(TokenReader tr, Database database) throws Exception {
		super(database);
		tr.expect("CREATE");
		tr.expect("USER");
		ifNotExists = tr.peek().consume("IF");
		if (ifNotExists) {
			tr.expect("NOT");
			tr.expect("EXISTS");
		}
		Token name = tr.next();
		if (name.type != TokenType.Word && name.type != TokenType.QuotedName && name.type != TokenType.Text)
			throw tr.error("Expected user name but found " + TokenReader.describe(name) + ".");
		userName = name.value;
		tr.expect("IDENTIFIED");
		tr.expect("BY");
		Token secret = tr.next();
		if (secret.type != TokenType.Text)
			throw tr.error("Expected the password as a quoted string but found " + TokenReader.describe(secret) + ".");
		SqlParser.parseTail(this, tr);
	}

	public boolean hasIfNotExists() {
		return ifNotExists;
	}

	public String getUserName() {
		return userName;
	}
}
