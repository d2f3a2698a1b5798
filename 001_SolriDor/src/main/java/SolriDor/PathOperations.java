/*
 * Performs path-based create, delete and upload actions on a remote file share through the
 * inherited client calls. Each public method splits the path into a directory part and a final
 * name, changes into that directory, then acts on the name. The busy flag is raised while tryPath
 * runs its existence lookup.
 */
package SolriDor;

class PathOperations extends AzureFileClient
{
	public boolean busy = false;

	public PathOperations(Object resource, Object endpoint)
	{
		super(resource, endpoint);
	}

	/**
	 * Returns true when fetchInfo succeeds; a DecodeException from the lookup counts as not found
	 * and yields false.
	 */
	private boolean tryPath(String path)
	{
		boolean result = false;
		this.busy = true;

		try
		{
			fetchInfo(path);
			result = true;
		}
		catch(DecodeException pe)
		{
			// the lookup failed, so the item is treated as absent
		}

		this.busy = false;
		return result;
	}

	/**
	 * Fails with code 604 when the directory part is empty; otherwise makes it the current
	 * directory for the call that follows.
	 */
	private void requireRemotePath(Buffer path)
	{
		if (path.length() == 0)
			throw new DecodeException(604, "RemotePath must be specified.");

		changeDirectory(path.getValue());
	}

	public void createFolder(String path)
	{
		Buffer remotePath = new Buffer();
		Buffer fileName = new Buffer();
		PathUtils.splitPath(path, remotePath, fileName, true);

		requireRemotePath(remotePath);
		if (fileName.length() == 0)
			throw new DecodeException(604, "Invalid file name.");

		makeDirectory(fileName.getValue());
	}

	public void createFile(String path)
	{
		Buffer remotePath = new Buffer();
		Buffer fileName = new Buffer();
		PathUtils.splitPath(path, remotePath, fileName, true);

		requireRemotePath(remotePath);
		if (fileName.length() == 0)
			throw new DecodeException(604, "Invalid file name.");

		makeFile(fileName.getValue());
	}

	public void deleteAll(String path)
	{
		Buffer remotePath = new Buffer();
		Buffer fileName = new Buffer();
		PathUtils.splitPath(path, remotePath, fileName, true);

		// With no directory part, the root is cleared repeatedly until a listing counts zero
		// items; otherwise entries matching the name are cleared in the target directory until its
		// listing is empty.
		if (remotePath.length() == 0)
		{
			do
			{
				clearRoot();
			}
			while(countItems(listRootItems()) > 0);
		}
		else
		{
			changeDirectory(remotePath.getValue());
			do
			{
				clearEntries(fileName.getValue());
			}
			while(countItems(listItems()) > 0);
		}
	}

	public void deleteFolder(String path)
	{
		Buffer remotePath = new Buffer();
		Buffer fileName = new Buffer();
		PathUtils.splitPath(path, remotePath, fileName, true);

		requireRemotePath(remotePath);

		// An empty final name removes the directory just entered rather than a child of it.
		if (fileName.length() == 0)
			removeCurrentDirectory();
		else
			removeDirectory(fileName.getValue());
	}

	public void deleteFile(String path)
	{
		Buffer remotePath = new Buffer();
		Buffer fileName = new Buffer();
		PathUtils.splitPath(path, remotePath, fileName, true);

		requireRemotePath(remotePath);

		if (fileName.length() == 0)
			removeCurrentFile();
		else
			removeFile(fileName.getValue());
	}

	public void uploadFile(String path)
	{
		Buffer remotePath = new Buffer();
		Buffer fileName = new Buffer();
		PathUtils.splitPath(path, remotePath, fileName, true);

		requireRemotePath(remotePath);

		if (fileName.length() == 0)
			throw new DecodeException(604, "Cannot upload files to the root of an AzureFile account.");

		// An existing item is replaced only when overwrite is set; otherwise code 608 is raised
		// and nothing is written.
		if (tryPath(fileName.getValue()))
		{
		if (!overwrite)
			throw new DecodeException(608, "Item with the same name already exists.");

			removeFile(fileName.getValue());
		}

		putFile(fileName.getValue());
	}
}
