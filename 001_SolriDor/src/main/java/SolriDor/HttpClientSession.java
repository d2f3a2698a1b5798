package SolriDor;

import belvomex.RSBException;

/** A session with the site's UserGroup service: role definitions, and calls keyed by a group name. */
public class HttpClientSession extends SharePointComponent
{
    public HttpClientSession()
    {
        super(null);
    }

    public HttpClientSession(Object owner)
    {
        super(owner);
    }

    public void queryByUser(String login) throws RSBException
    {
        roles("GetRoleCollectionFromUser", element("userLoginName", login));
    }

    public void queryByGroup(String group) throws RSBException
    {
        roles("GetRoleCollectionFromGroup", element("groupName", group));
    }

    public void queryAll() throws RSBException
    {
        roles("GetRoleCollectionFromWeb", "");
    }

    private void roles(String method, String params) throws RSBException
    {
        readRows(call("UserGroup", DIRECTORY_NS, method, params), "/Envelope/Body/" + method + "Response/" + method + "Result/" + method + "/Roles/Role");
    }

    /** Removes the named group from the site (RemoveGroup). */
    public void execute(String name) throws RSBException
    {
        call("UserGroup", DIRECTORY_NS, "RemoveGroup", element("groupName", name));
    }

    /** Looks the named group up (GetGroupInfo); its row goes to the handler. */
    public void connect(String name) throws RSBException
    {
        readRows(call("UserGroup", DIRECTORY_NS, "GetGroupInfo", element("groupName", name)), "/Envelope/Body/GetGroupInfoResponse/GetGroupInfoResult/GetGroupInfo/Groups/Group");
    }
}
