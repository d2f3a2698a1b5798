/*
 * Handles one field-list request. It logs the request and picks the session's current database, or
 * INFORMATION_SCHEMA when none is selected. It then checks the user's privilege for the command on
 * that database. It returns either an access-denied error or a response built from the database's
 * columns; the column lookup runs only once the privilege check has passed.
 */
package SolriDor;

// Answers COM_FIELD_LIST with the columns of the requested table.
final class FieldListCommandHandler extends CommandHandler {

    public FieldListCommandHandler(ExecutionContext context, Settings settings)
    {
        super(context, settings);
    }

    @Override
    public Response handle(Request request)
            throws Exception
    {
        logger.log(2, connection.getConnectionId(), (new StringBuilder()).append(Request.getCommandName(request.getType())).append(" ").append(request.getArgument()).toString());
        // With no current database, both the privilege check and the column lookup use
        // INFORMATION_SCHEMA.
        String database = connection.getSession().database == null ? "INFORMATION_SCHEMA" : connection.getSession().database.getName();
        String tableName = request.getArgument();
        PrivilegedCommand command = new PrivilegedCommand((new StringBuilder()).append("COM_FIELD_LIST ").append(request.getArgument()).toString(), CommandType.COM_FIELD_LIST);
        PrivilegeSet privilege = PrivilegeSet.of(connection.getServer().catalog, connection.getServer().catalog.getDatabase(database));
        if(!privilege.isGranted(connection.getSession().user.getName(), command.getPrivilege()))
        {
            // The message names the user and host from the session, followed by a sentence naming
            // the user and the command.
            String message = StringUtils.format("Access denied for user '{0}'@'{1}'. {2}", new Object[] {
                    connection.getSession().user.getName(), connection.getSession().user.getHost(), StringUtils.format("The user {0} does not have the permission for {1}", new Object[] {
                    connection.getSession().user.getName(), command.getName()
            })
            });
            logger.log(0, connection.getConnectionId(), message);
            return new ErrorResponse(connection, ServerError.ACCESS_DENIED.withMessage(message));
        }
        FieldListBuilder builder = new FieldListBuilder(connection);
        builder.setDatabase(database);
        builder.setTable(tableName);
        // All columns of the database are handed to the builder, with the table name set
        // separately.
        builder.setColumns(connection.getSchemaProvider().getDatabase(database).getColumns());
        return new FieldListResponse(connection, (FieldListResult)builder.build());
    }
}
