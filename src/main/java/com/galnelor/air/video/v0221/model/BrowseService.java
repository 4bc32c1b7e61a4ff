/*
 * Browsing service that rebuilds its root folders from the FolderManager configuration on every
 * call and routes each item id to the first root folder whose canHandleId accepts it. getItems
 * lists a folder and eagerly loads detail for its first few entries. getItemsWithDetail loads
 * detail for a batch of ids inside a time-bounded background execution. getNestedItem and
 * deleteItem act on single items.
 */
package com.galnelor.air.video.v0221.model;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.async.LimitedExecution;
import com.galnelor.air.video.common.folder.FolderManager;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0221.model.fs.FileSystemRootFolder;
import com.galnelor.air.video.v0221.model.itunes.ITunesRootFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(name = "browseService", version = 221)
public class BrowseService {

	/**
	 * Creates new root objects on each call, in the manager's order; folders of any type other
	 * than FILE_SYSTEM or ITUNES are left out.
	 */
	public List<RootFolder> getRootFolders() {
		FolderManager manager = Registry.get().getFolderManager();
		List<RootFolder> folders = new ArrayList<RootFolder>(manager.getFolders().size());
		for (FolderManager.Folder f : manager.getFolders()) {
			if (f.getType() == FolderManager.Folder.Type.FILE_SYSTEM) {
				FileSystemRootFolder folder = new FileSystemRootFolder(f.getId(), f.getLocation());
				folder.setName(f.getName());
				folders.add(folder);
			} else if (f.getType() == FolderManager.Folder.Type.ITUNES) {
				ITunesRootFolder folder = new ITunesRootFolder(f.getId(), f.getLocation());
				folder.setName(f.getName());
				folders.add(folder);
			}
		}
		return folders;
	}

	/**
	 * Rebuilds the root list on every lookup, then returns the first root that accepts the id, or
	 * null if none does.
	 */
	private RootFolder getRootFolder(String folderId) {
		for (RootFolder f : getRootFolders()) {
			if (f.canHandleId(folderId)) {
				return f;
			}
		}
		return null;
	}

	@ServiceMethod
	public FolderContent getItems(String folderId) {
		FolderContent items = new FolderContent();

		// A null id means the top level: the roots themselves, listed under the name "/".
		if (folderId == null) {
			items.setFolderName("/");
			items.setItems(getRootFolders());
		} else {
			RootFolder folder = getRootFolder(folderId);
			// An id no root accepts gives an empty list, while an accepted id with no matching
			// item gives null items, and the client sees that difference.
			if (folder == null) {
				items.setItems(new ArrayList<Item>());
			} else {
				Item item = folder.getItem(folderId);
				if (item == null) {
					items.setItems(null);
				} else {
					items.setFolderName(item.getName());
					items.setItems(folder.getItems(folderId));
				}
			}
		}

		// Loads detail for at most limit items. With limit 15 and 40 items, count reaches 16 on
		// the sixteenth item and the loop breaks, so only items 1 to 15 are loaded.
		if (items.getItems() != null) {
			int limit = getLoadLimit(true);
			int count = 0;
			Iterator<? extends Item> iter = items.getItems().iterator();
			while (iter.hasNext()) {
				Item i = iter.next();
				if (++count > limit) {
					break;
				}
				i.tryLoadDetail();
			}
		}

		return items;
	}

	/**
	 * Returns 15 when there is no current request or the request is not local; a local request
	 * gets 20 for the initial listing and 50 otherwise.
	 */
	private int getLoadLimit(boolean initial) {
		int limit = 15;
		Request request = Request.getCurrentRequest();
		if (request != null) {
			if (request.isLocal()) {
				limit = initial ? 20 : 50;
			}
		}
		return limit;

	}

	@ServiceMethod
	public List<Item> getItemsWithDetail(final List<String> itemIds) {
		// shorten list
		int limit = getLoadLimit(false);
		// Trims from the end of the caller's own list. For example, 60 ids on a remote request
		// keep only the first 15.
		while (itemIds.size() > limit) {
			itemIds.remove(itemIds.size() - 1);
		}

		// The result list is registered before the loop fills it, and it is a
		// CopyOnWriteArrayList, so an early getResult sees the items added so far. shouldFinish is
		// checked before each id, and items still lacking detail after loadDetail(false) are
		// dropped.
		LimitedExecution<List<Item>> execution = new LimitedExecution<List<Item>>(500) {

			@Override
			protected void execute() {
				List<Item> items = new CopyOnWriteArrayList<Item>();
				setResult(items);
				for (String id : itemIds) {
					if (shouldFinish()) {
						break;
					}
					RootFolder folder = getRootFolder(id);
					if (folder != null) {
						Item item = folder.getItem(id);
						if (item != null) {
							item.loadDetail(false);
							if (item.getDetail() != null) {
								if (item instanceof NestedItem) {
									((NestedItem) item).loadOriginalItemId();
								}
								items.add(item);
							}
						}
					}
				}

			}
		};
		execution.start();

		List<Item> result = execution.getResult();
		// If nothing has arrived yet, it waits 2 seconds once and reads the result again; the
		// returned list may still be empty or null, and an interruption is only printed.
		if (result == null || result.isEmpty()) {
			// wait for possible results
			try {
				Thread.sleep(2000);
				result = execution.getResult();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@ServiceMethod
	public NestedItem getNestedItem(String itemId) {
		RootFolder folder = getRootFolder(itemId);
		if (folder != null) {
			NestedItem item = (NestedItem) folder.getItem(itemId);
			if (item != null) {
				item.loadDetail(true);
				item.loadOriginalItemId();
				return item;
			}
		}
		return null;
	}

	@ServiceMethod
	public String deleteItem(String itemId) {
		NestedItem item = getNestedItem(itemId);
		if (item == null)
			throw new ServiceError("Item not found.");
		if (item.getOriginalItemId() == null)
			throw new ServiceError("Only converted files can be deleted.");

		File file = item.getFile();
		if (!file.delete())
			throw new ServiceError("Error deleting the file.");

		return "OK";
	}

}
