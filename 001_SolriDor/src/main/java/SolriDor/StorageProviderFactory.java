/*
 * Lazily created singleton that maps a connection's type to a storage provider and stacks wrappers
 * such as flattening, directory detection, write support or case handling, depending on the type.
 * A type must appear in SUPPORTED_TYPES and also in some provider's own list. The branches are
 * tested in order and the first match wins. Every result is wrapped in a ManagedFileLister that is
 * registered with the session before it is returned.
 */
package SolriDor;

import belvomex.RSBException;

public class StorageProviderFactory 
{
	private static final ConnectionType[] SUPPORTED_TYPES = new ConnectionType[] 
	{	
		ConnectionType.AZURE_BLOB,
		ConnectionType.AMAZON_S3,
		ConnectionType.SHARE_POINT,
		ConnectionType.SHARE_POINT_REST,
		ConnectionType.GOOGLE_DRIVE,		
		ConnectionType.BOX,
		ConnectionType.WASABI,
		ConnectionType.DROPBOX,
		ConnectionType.FTP,
		ConnectionType.FTPS,
		ConnectionType.SFTP,
		ConnectionType.HTTP,
		ConnectionType.HTTPS,
		ConnectionType.LOCAL_FILE,
		ConnectionType.ABFS,
		ConnectionType.ABFSS,
		ConnectionType.ADL,		
		ConnectionType.CUSTOM_STREAM,
		ConnectionType.ONE_DRIVE,		
		ConnectionType.GOOGLE_CLOUD_STORAGE,
		ConnectionType.ORACLE_CLOUD_STORAGE,
		ConnectionType.CUSTOM_S3_SERVICE,
		ConnectionType.AZURE_FILE,
		ConnectionType.IBM_OBJECT_STORAGE,
		ConnectionType.WEBHDFS,
		ConnectionType.WEBHDFSS
	};
	
	/**
	 * volatile together with the two null checks in getInstance lets later calls skip the lock,
	 * while a race between two first callers still creates only one instance.
	 */
	private static volatile StorageProviderFactory instance = null;
	private static final Object lock = new Object();
	
	private StorageProviderFactory()
	{
		
	}
	
	public static StorageProviderFactory getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
				{
					instance = new StorageProviderFactory();
				}
			}
		}
		
		return instance;
	}
	
	public FileLister createProvider(FileListing connection) throws RSBException
	{
		// This overload creates a new StorageSession for the connection on every call.
		return createProvider(connection, new StorageSession(connection));
	}

	public FileLister createProvider(FileListing connection, StorageSession session) throws RSBException
	{
		ConnectionType connectionType = connection.getType();
		FileLister results = null;
		
		// A type missing from SUPPORTED_TYPES is rejected even if a provider's own list contains
		// it.
		if (contains(SUPPORTED_TYPES, connectionType))
		{
			if (contains(AzureBlobStorage.getSupportedTypes(), connectionType))
			{
				// next layer is the flattener.
				AzureBlobStorage azureStorage = new AzureBlobStorage(connection, session);
				// Layers are built from the inside out: the storage is wrapped first by the
				// flattener, then by the directory detector.
				FileListFlattener flattenerImpl = new FileListFlattener(azureStorage, connection);
				
				// next layer is the dir detector.
				results = new DirectoryDetector(flattenerImpl, connection);
			}
			else if (contains(AzureFileStorage.getSupportedTypes(), connectionType))
			{
				AzureFileStorage azureFile = new AzureFileStorage(connection, session);
				FileListFlattener flattenerImpl = new FileListFlattener(azureFile, connection);
				DirectoryDetector dirDetectorImpl = new DirectoryDetector(flattenerImpl, connection);
				// Azure File gets four layers: flattener, directory detector, write support, and
				// the outer decorator.
				WritableFileLister writeImpl = new WritableFileLister(dirDetectorImpl, connection);
				results = new FileListerDecorator(writeImpl);
			}
			else if (contains(FileSystemStorage.getSupportedTypes(), connectionType))
			{
				results = new FileSystemStorage(connection, session);
			}
			else if (contains(AmazonS3Storage.getSupportedTypes(), connectionType))
			{
				AmazonS3Storage amazonLayer = new AmazonS3Storage(connection, session);
			
				// next layer is the flattener.
				results = new FileListFlattener(amazonLayer, connection);
			}
			else if (contains(OneDriveStorage.getSupportedTypes(), connectionType))
			{
				OneDriveStorage oneDrive = new OneDriveStorage(connection, session);
				FileListFlattener flattenerImpl = new FileListFlattener(oneDrive, connection);
				// The case-sensitivity layer also receives the session, unlike the other wrappers
				// here.
				CaseSensitiveFileLister caseSensitiveImpl = new CaseSensitiveFileLister(flattenerImpl, session, connection);
				results = new FileListerDecorator(caseSensitiveImpl);
			}
			else if (contains(SharePointStorage.getSupportedTypes(), connectionType))
			{
				results = new SharePointStorage(connection, session);
			}
			else if (contains(GoogleDriveStorage.getSupportedTypes(), connectionType))
			{
				GoogleDriveStorage googleDrive = new GoogleDriveStorage(connection, session);				
				FileListFlattener flattenerImpl = new FileListFlattener(googleDrive, connection);
				results = new FileListerDecorator(flattenerImpl);
			}
			else if (contains(OracleCloudStorage.getSupportedTypes(), connectionType))
			{
				OracleCloudStorage oracleStorage = new OracleCloudStorage(connection, session);
				results = new FileListFlattener(oracleStorage, connection);
			}
			else if (contains(HdfsStorage.getSupportedTypes(), connectionType))
			{
				results = new HdfsStorage(connection, session);
			}
			else if (contains(GoogleStorage.getSupportedTypes(), connectionType))
			{
				GoogleStorage googleStorage = new GoogleStorage(connection, session);
				results = new FileListFlattener(googleStorage, connection);
			}
			else if (contains(DropboxStorage.getSupportedTypes(), connectionType))
			{
				DropboxStorage dropbox = new DropboxStorage(connection, session);
				results = new FileListFlattener(dropbox, connection);
			}
			else if (contains(IbmObjectStorage.getSupportedTypes(), connectionType))
			{
				results = new IbmObjectStorage(connection, session);
			}
			else if (contains(BoxStorageProvider.getSupportedTypes(), connectionType))
			{
				BoxStorageProvider boxPlatform = new BoxStorageProvider(connection, session);
				results = new FileListFlattener(boxPlatform, connection);
			}
			else if (contains(GoogleCloudStorage.getSupportedTypes(), connectionType))
			{
				// Google Cloud Storage file listing.
				GoogleCloudStorage googleCloudStorage = new GoogleCloudStorage(connection, session);
				// Google Cloud Storage gets a directory detector built with an extra false
				// argument, with no flattener, inside the outer decorator.
				results = new FileListerDecorator(new DirectoryDetector(googleCloudStorage, connection, false));			
			}
			else if (contains(IgniteStorage.getSupportedTypes(), connectionType))
			{ 
				IgniteStorage ignite = new IgniteStorage(connection, session);
				results = new DirectoryDetector(ignite, connection);
			}
			else if (contains(WasabiStorage.getSupportedTypes(), connectionType))
			{
				WasabiStorage amazonLayer = new WasabiStorage(connection, session);
				results = new FileListFlattener(amazonLayer, connection);
			}
			else if (contains(S3CompatibleStorage.getSupportedTypes(), connectionType))
			{
				results = new S3CompatibleStorage(connection, session);
			}
			else if (contains(WebHdfsStorage.getSupportedTypes(), connectionType))
			{
				results = new WebHdfsStorage(connection, session);
			}
		}
		
		// results stays null when the type fails the first check or matches no branch.
		if (results == null)
		{
			throw new RSBException("500", "The selected storage source is not supported!");
		}
		
		// The session is given the outer managed lister, so session-level actions reach the whole
		// stack.
		ManagedFileLister lister = new ManagedFileLister(results, session);		
		session.register(lister);
		return lister;
	}

	/**
	 * Compares types with ==, so it tests reference identity.
	 */
	private boolean contains(ConnectionType[] types, ConnectionType type) 
	{
		for (ConnectionType currentType : types)
		{
			if (type == currentType)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSupported(String connectionType, DbConnection settings)
	{
		// The type is detected from the string and the settings, and then only SUPPORTED_TYPES is
		// checked, not the branch lists used in createProvider.
		ConnectionType type = ConnectionUriRegistry.detectType(connectionType, settings);
		return contains(SUPPORTED_TYPES, type);
	}
}
