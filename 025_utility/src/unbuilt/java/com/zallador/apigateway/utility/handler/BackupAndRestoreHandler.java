/*
 * Wraps Elasticsearch snapshot repository work for a command-line backup tool: creating and
 * deleting repositories, taking, deleting and restoring snapshots, and listing snapshots,
 * repositories and running snapshots. Each public method prints its outcome to standard output and
 * returns a flag, list or status. Most failures are caught rather than thrown, though calls
 * outside the try blocks can still throw. All snapshot work goes through the file-system
 * repository helper. The cloud helper is used only when creating a repository whose type is not
 * "fs". Each snapshot-level method first calls createRepoIfNotExists, so the named repository is
 * created on demand, and most of them check again that it exists before using it.
 */
package com.zallador.apigateway.utility.handler;

import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.utility.dao.BackupAndRestoreCloudRepository;
import com.zallador.apigateway.utility.dao.BackupAndRestoreFSRepository;
import com.zallador.apigateway.utility.initializer.APIGatewayUtilityStartup;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.elasticsearch.snapshots.SnapshotState;

public class BackupAndRestoreHandler
{
	public static final String	DEFAULT_REPO		= "fs";

	public static final String	RESPONSE_ACCEPTED	= "ACCEPTED";

	public static final String	RESPONSE_OK			= "OK";

	public static final String	RESPONSE_SUCCESS	= "SUCCESS";

	public static final String	COMPLETE_BACKUP		= "all-tenants";

	/**
	 * Serves every repository and snapshot call in this class except repository creation with a
	 * type other than "fs".
	 */
	private BackupAndRestoreFSRepository		fsRepo;

	/**
	 * Used only by createES_Repository, when repoType is anything other than DEFAULT_REPO,
	 * including null.
	 */
	private BackupAndRestoreCloudRepository		cloudRepo;

	public BackupAndRestoreHandler()
	{
		this.fsRepo = new BackupAndRestoreFSRepository();
		this.cloudRepo = new BackupAndRestoreCloudRepository();
	}

	/**
	 * Method to create a Elasticsearch repository
	 * 
	 * @param client
	 * @param repositoryName
	 * @param repoType
	 * @param repoMap
	 * @return
	 */
	public boolean createES_Repository (ElasticsearchClient client, String repositoryName, String repoType,
			HashMap<String, String> repoMap)
	{
		try
		{
			// The comparison is case-sensitive, so "FS" takes the cloud branch. repoMap is passed
			// on only in that branch.
			if (DEFAULT_REPO.equals(repoType))
			{
				boolean repositoryCreated = this.fsRepo.createRepository(client, repositoryName);
				if (repositoryCreated)
				{
					System.out.println("\n Repository created successfully  ");
				}
				else
				{
					System.out.println("\n  Unable to create repository");
				}
				return repositoryCreated;

			}
			else
			{
				boolean repositoryCreated = this.cloudRepo.createRepository(client, repositoryName, repoMap);
				if (repositoryCreated)
				{
					System.out.println("\n Repository created successfully");
				}
				else
				{
					System.out.println("\n  Unable to create repository");
				}
				return repositoryCreated;
			}
		}
		catch (Exception e)
		{
			// Any exception from either helper becomes a false return. The exception itself is
			// printed only when DEBUG is set.
			if (APIGatewayUtilityStartup.DEBUG)

				System.out.println(e);

			System.out.println("\n\n   Unable to create repository");
			return false;
		}

	}

	/**
	 * Method to delete the Elasticsearch repository
	 * 
	 * @param client
	 * @param repositoryName
	 * @param repoType
	 * @return
	 */
	public boolean deleteES_Repository (ElasticsearchClient client, String repositoryName, String repoType)
	{

		try
		{

			// Both the existence check and the delete go through the fs helper whatever repoType
			// is. A missing repository falls through to the final message and returns false, as
			// does an exception.
			if (this.fsRepo.checkRepositoryExist(client, repositoryName))
			{
				this.fsRepo.deleteRepository(client, repositoryName);
				System.out.println("\n " + repositoryName + " Repository deleted successfully");

				return true;
			}
		}
		catch (Exception e)
		{
			System.out.println("\n  Unable to delete repository");
			if (APIGatewayUtilityStartup.DEBUG)
			{
				System.out.println(e);
			}

			return false;
		}

		System.out.println("\n Unable to delete repository as " + repositoryName + " does not exist");
		return false;
	}

	/**
	 * Method to create the backup
	 * 
	 * @param client
	 * @param repositoryName
	 * @param snapshotName
	 * @param indices
	 * @param repoType
	 * @param waitForCompletion
	 * @return
	 */
	public boolean createBackup (ElasticsearchClient client, String repositoryName, String snapshotName,
			String[] indices, String repoType, boolean waitForCompletion)
	{
		// Makes sure the repository exists before the snapshot lookup. If creation fails, the
		// failure is only printed and the following calls still run.
		createRepoIfNotExists(client, repositoryName);

		// The name checked must match the name created below. With indices null, the snapshot is
		// stored as snapshotName plus "-all-tenants", so "nightly" is looked up and created as
		// "nightly-all-tenants".
		if (!this.fsRepo.checkSnapshotExist(client, repositoryName,
				indices != null ? snapshotName : snapshotName + "-" + COMPLETE_BACKUP))
		{

			if (indices != null)
			{

				// waitForCompletion is passed straight through. verifyCreateBackupResponse accepts
				// both the in-progress and the completed state.
				ElasticsearchClientImpl.CreateSnapShotResponse response = this.fsRepo.createSnapshotBasedOnIndice(client,
						repositoryName, snapshotName, indices, waitForCompletion);

				return verifyCreateBackupResponse(response, snapshotName);
			}
			else // For All Tenant Backups
			{

				ElasticsearchClientImpl.CreateSnapShotResponse response = this.fsRepo.createSnapshot(client, repositoryName,
						snapshotName + "-" + COMPLETE_BACKUP, waitForCompletion);

				return verifyCreateBackupResponse(response, snapshotName);
			}

		}

		// Reached only when a snapshot with that name already exists, so nothing is overwritten.
		System.out.println("\n\n\n " + snapshotName + " file already exists");

		return false;
	}

	/**
	 * Treats IN_PROGRESS and SUCCESS as success; any other SnapshotState yields false. The message
	 * uses the name as passed in, without the all-tenants suffix.
	 */
	private boolean verifyCreateBackupResponse (ElasticsearchClientImpl.CreateSnapShotResponse response, String snapshotName)
	{

		if (response.getStatus() == SnapshotState.IN_PROGRESS)
		{
			System.out.println("\n Initiated backup process for " + snapshotName + "  file");
			return true;
		}
		if (SnapshotState.SUCCESS == response.getStatus())
		{
			System.out.println("\n Backup process completed for " + snapshotName + "  file");
			return true;
		}

		System.out.println("\n Unable to create " + snapshotName + " file");

		return false;
	}

	/**
	 * Method to delete the backup
	 * 
	 * @param client
	 * @param repositoryName
	 * @param snapshotName
	 * @return
	 */
	public boolean deleteBackup (ElasticsearchClient client, String repositoryName, String snapshotName)
	{
		createRepoIfNotExists(client, repositoryName);

		// Checked again because createRepoIfNotExists only prints a creation failure. A
		// still-missing repository returns false with a message.
		if (this.fsRepo.checkRepositoryExist(client, repositoryName))
		{
			if (this.fsRepo.checkSnapshotExist(client, repositoryName, snapshotName))
			{
				// Only the delete call is guarded here. Exceptions from the two existence checks
				// are not caught in this method.
				try
				{
					this.fsRepo.deleteSnapshot(client, repositoryName, snapshotName);
					System.out.println("\n  " + snapshotName + " file deleted successfully");
					return true;
				}
				catch (Exception e)
				{
					System.out.println("\n Unable to delete " + snapshotName + " file");
					return false;
				}
			}

			System.out.println("\n " + snapshotName + " file does not exist");
			return false;
		}

		System.out.println("\n " + repositoryName + " repository does not exist");
		return false;
	}

	/**
	 * Method to restore the backup
	 * 
	 * @param client
	 * @param repositoryName
	 * @param snapshotName
	 * @param waitForCompletion
	 * @return
	 */
	public boolean restoreBackup (ElasticsearchClient client, String repositoryName, String snapshotName,
			boolean waitForCompletion)
	{
		createRepoIfNotExists(client, repositoryName);

		if (this.fsRepo.checkRepositoryExist(client, repositoryName))
		{

			if (this.fsRepo.checkSnapshotExist(client, repositoryName, snapshotName))
			{
				ElasticsearchClientImpl.RestoreResponse response = this.fsRepo.restoreSnapshot(client, repositoryName,
						snapshotName, waitForCompletion);
				// The restore status is a string compared without regard to case: ACCEPTED means
				// the restore was started, and SUCCESS means it finished. A null response or any
				// other status counts as failure.
				if (response != null && RESPONSE_ACCEPTED.equalsIgnoreCase(response.getStatus()))
				{
					System.out.println("\n Restore process initiated for " + snapshotName + " file");
					return true;
				}
				else if (response != null && RESPONSE_SUCCESS.equalsIgnoreCase(response.getStatus()))
				{
					System.out.println(
							"\n Restore process completed successfully for " + snapshotName + " file");
					return true;
				}
				else
				{

					System.out.println("\nUnable to restore  " + snapshotName + " file");
					return false;
				}

			}
			else
			{
				System.out.println("\n" + snapshotName + "   file unavailable");
				return false;
			}
		}
		System.out.println("\n  " + repositoryName + "  repository does not exist");
		return false;
	}

	/**
	 * Method to list backups
	 * 
	 * @param client
	 * @param repositoryName
	 * @return
	 */
	public List<String> listBackupFiles (ElasticsearchClient client, String repositoryName)

	{
		createRepoIfNotExists(client, repositoryName);
		if (this.fsRepo.checkRepositoryExist(client, repositoryName))
		{

			// The helper's list is returned as it is. An absent repository yields an immutable
			// empty list instead.
			return this.fsRepo.listSnapshots(client, repositoryName);
		}
		else
		{
			System.out.println("\n Repository: " + repositoryName + " does not exist");
		}

		return Collections.emptyList();
	}

	/**
	 * Method to list all repositories
	 * 
	 * @param client
	 * @return
	 */
	public List<String> listRepositories (ElasticsearchClient client)
	{
		// Unlike the other listing methods, this one does not create a repository first.
		return this.fsRepo.listRepositories(client);
	}

	/**
	 * Method to get the inprogress backups
	 * 
	 * @param client
	 * @param repositoryName
	 * @return
	 */
	public List<String> listRepoRunningBackups (ElasticsearchClient client, String repositoryName)
	{
		createRepoIfNotExists(client, repositoryName);
		if (this.fsRepo.checkRepositoryExist(client, repositoryName))
		{

			return this.fsRepo.showRepoBasedRunningSnapshots(client, repositoryName);
		}
		else
		{
			System.out.println("\n Repository: " + repositoryName + " does not exists");
		}

		// Unlike listBackupFiles, an absent repository yields null here, so callers must check for
		// null.
		return null;
	}

	/**
	 * Method to get the status of the backup
	 * 
	 * @param client
	 * @param repoName
	 * @param snapshotName
	 * @return
	 */
	public String snapshotStatus (ElasticsearchClient client, String repoName, String snapshotName)
	{
		createRepoIfNotExists(client, repoName);
		// A null result means the repository or the snapshot is missing, and the reason has
		// already been printed.
		if (this.fsRepo.checkRepositoryExist(client, repoName))
		{
			if (this.fsRepo.checkSnapshotExist(client, repoName, snapshotName))
			{
				return this.fsRepo.snapshotStatus(client, repoName, snapshotName);
			}
			else
			{
				System.out.println("\nBackup file:  " + snapshotName + " file does not exists");
				return null;
			}
		}
		else
		{
			System.out.println("\n Repository: " + repoName + " does not exists");
			return null;
		}

	}

	/**
	 * Creates the named fs repository when it is absent, then pauses for one second. A false
	 * return or an exception is printed and swallowed, so callers must check existence again
	 * themselves.
	 */
	private void createRepoIfNotExists (ElasticsearchClient client, String repositoryName)
	{
		if (!this.fsRepo.checkRepositoryExist(client, repositoryName))
		{
			try
			{
				boolean repositoryCreated = this.fsRepo.createRepository(client, repositoryName);
				if (!repositoryCreated)
				{
					if (APIGatewayUtilityStartup.DEBUG)
					{
						System.out.println("\n Unable to create repository");
					}
				}

			}
			catch (Exception e)
			{
				System.err.println("\nUnable to create repository - " + repositoryName);
			}

			// wait for repository creation
			try
			{
				// Fixed one-second pause. An interrupt ends it early and is ignored, and catching
				// the exception leaves the thread's interrupt status cleared.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{

			}
		}
	}
}
