package SolriDor;

import belvomex.RSBException;

/** Reads the permission assignments of the site or of a list (Permissions service). */
public class RoleAssignmentReader extends SharePointComponent
{
    public RoleAssignmentReader(Object owner)
    {
        super(owner);
    }

    /** One row per assignment; type is "web" or "list". */
    public void findRoles(String name, String type) throws RSBException
    {
        String reply = call("Permissions", SOAP_NS, "GetPermissionCollection", element("objectName", StringUtils.defaultIfEmpty(name, "")) + element("objectType", type));
        readRows(reply, "/Envelope/Body/GetPermissionCollectionResponse/GetPermissionCollectionResult/GetPermissionCollection/Permissions/Permission");
    }
}
