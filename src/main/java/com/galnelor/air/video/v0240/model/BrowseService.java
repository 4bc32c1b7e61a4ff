/*
 * Serves browsing of the configured media folders. It builds the root list from the folder manager
 * and the conversion folder manager, finds which root accepts an item id, and answers listing,
 * detail, path and delete calls through that root. Every lookup rebuilds the root list, so no root
 * state is kept between calls. getItems sorts, filters and partly preloads a listing;
 * getItemsWithDetail loads details in parallel under a time limit; getPathItems splits an id by
 * the root's separator to build breadcrumb entries.
 */
package com.galnelor.air.video.v0240.model;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.async.LimitedExecution;
import com.galnelor.air.video.common.conversion.ConversionFolderManager;
import com.galnelor.air.video.common.folder.FolderManager;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.util.Compare;
import com.galnelor.air.video.v0240.model.fs.FileSystemRootFolder;
import com.galnelor.air.video.v0240.model.itunes.ITunesRootFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Service(name = "browseService", version = 240)
public class BrowseService {

    /**
     * Only file-system and iTunes folder types become roots, and other types are skipped.
     * Conversion folders are appended after them and are always treated as file-system roots. The
     * result keeps the managers' order, which getItems shows unsorted at the top level.
     */
    public List<RootFolder> getRootFolders() {
        FolderManager manager = Registry.get().getFolderManager();
        // The capacity is only a hint; conversion folders can grow the list past it.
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

        for (ConversionFolderManager.ConversionFolder f : Registry.get().getConversionFolderManager().getFolders()) {
            FileSystemRootFolder folder = new FileSystemRootFolder(f.getId(), f.getLocation());
            folder.setName(f.getName());
            folders.add(folder);
        }
        return folders;
    }

    /**
     * Returns the first root whose canHandleId accepts the id, so if two roots accept one the list
     * order decides; returns null when none does.
     */
    private RootFolder getRootFolder(String folderId) {
        for (RootFolder f : getRootFolders()) {
            if (f.canHandleId(folderId)) {
                return f;
            }
        }
        return null;
    }

    private String getServerName() {
        return Registry.get().getBonjour().getComputerName();
    }

    /**
     * A null request or null folder id lists the roots under the server's name. An id no root
     * accepts gives an empty list. An id a root accepts but cannot resolve gives a null item list,
     * which skips sorting, filtering and preloading.
     */
    @ServiceMethod
    public FolderContent getItems(BrowseRequest req) {

        FolderContent items = new FolderContent();
        String folderId = req != null ? req.getFolderId() : null;
        items.setFolderId(folderId);
        if (folderId == null) {
            items.setFolderName(getServerName());
            items.setItems(getRootFolders());
        } else {
            RootFolder folder = getRootFolder(folderId);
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

        if (items.getItems() != null) {
            // The root listing keeps its configured order. A non-null folderId implies req is
            // non-null, so sortItems never receives a null request. A copy is sorted, as the
            // folder's list may be its cached listing, shared with other requests.
            if (folderId != null) {
                items.setItems(new ArrayList<Item>(items.getItems()));
                sortItems(items.getItems(), req);
            }
            if(req != null && req.isFilterOriginalItems()) {
                items.setItems(filterOriginalItems(items.getItems()));
            }
        }

        // Preloading stops at a count limit or at five seconds measured from here, whichever comes
        // first, and the listing is returned with the remaining items not loaded. With a limit of
        // 15, items 1 to 15 are loaded and the 16th triggers the return.
        long start = System.currentTimeMillis();
        if (items.getItems() != null && req != null && req.isPreloadDetails()) {
        	int limit = getLoadLimit(true);
        	int count = 0;
            for (Item i: items.getItems()) {
            	count++;
            	
            	if (count > limit || System.currentTimeMillis() - start > 5000) {
            		return items;
            	}
                
            	// preload details
                i.tryLoadDetail();
            }
        }

        return items;
    }

    /**
     * Drops a nested item when another item in the same listing has a name equal to its converted
     * name; every non-nested item is kept, and the survivors keep their order. Each nested item
     * scans the whole list, so the cost grows with the square of the listing size.
     */
    private List<? extends Item> filterOriginalItems(List<? extends Item> original) {
        List<Item> copy = new ArrayList<Item>(original.size());
        for (Item i : original) {
            if (i instanceof NestedItem) {
                String converted = ((NestedItem) i).getConvertedName();
                boolean found = false;
                for (Item j : original) {
                    if (j == i) {
                        continue;
                    }
                    if (j.getName().equals(converted)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    copy.add(i);
                }
            } else {
                copy.add(i);
            }
        }
        return copy;
    }

    /**
     * Folders always come before non-folders whatever the direction; only the order inside each
     * group follows the requested field and direction. Any field other than NAME or LAST_MODIFIED
     * compares as equal, and because Collections.sort is stable those items keep their incoming
     * order. Any direction other than ASC, null included, sorts descending.
     */
    private void sortItems(List<? extends Item> items, final BrowseRequest req) {
        Collections.sort(items, new Comparator<Item>() {
            public int compare(Item o1, Item o2) {
                if (o1.sortIsFolder() && !o2.sortIsFolder()) {
                    return -1;
                }
                if (!o1.sortIsFolder() && o2.sortIsFolder()) {
                    return 1;
                }
                int multiply = req.getSortDirection() == BrowseRequest.SortDirection.ASC ? 1 : -1;
                if (req.getSortField() == BrowseRequest.SortField.NAME) {
                    return multiply * Compare.compareFileName(o1.sortGetName(), o2.sortGetName());
                } else if (req.getSortField() == BrowseRequest.SortField.LAST_MODIFIED) {
                    // Comparing instead of subtracting keeps the result at -1, 0 or 1 whatever the
                    // size of the long timestamps.
                    int res = 0;
                    if (o1.sortGetLastModified() > o2.sortGetLastModified()) {
                        res = 1;
                    } else if (o1.sortGetLastModified() < o2.sortGetLastModified()) {
                        res = -1;
                    }
                    return multiply * res;
                } else {
                    return 0;
                }
            }
        });
    }
    
    /**
     * Local requests get 20 for the initial listing preload and 50 for getItemsWithDetail; every
     * other request, and any call outside a request, gets 15 in both cases.
     */
    private int getLoadLimit(boolean initial) {
    	int limit = 15;
    	Request request = Request.getCurrentRequest();
    	if (request != null && request.isLocal()) {
    		limit = initial ? 20 : 50;
    	}
    	return limit;
    }

    /**
     * Trims the caller's own list in place down to the limit, removing from the end, so the first
     * ids are the ones kept. Loading runs inside a LimitedExecution given 300, on a new
     * five-thread pool for each call. Only items whose detail is non-null after loading are
     * returned, in the order they finished rather than the order requested.
     */
    @ServiceMethod
    public List<Item> getItemsWithDetail(final List<String> itemIds) {
    	
    	int limit = getLoadLimit(false);
    	// cap the number of items to load
    	while (itemIds.size() > limit) {
    		itemIds.remove(itemIds.size() - 1);
    	}
    	
    	LimitedExecution<List<Item>> execution = new LimitedExecution<List<Item>>(300) {

			@Override
			protected void execute() {

				// setResult receives the live, thread-safe list before any task starts, and the
				// pool threads keep adding to that same list afterwards.
				final List<Item> items = new CopyOnWriteArrayList<Item>();
				setResult(items);
				final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
				// do not run more than 5 threads
				final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5,
						0L, TimeUnit.MILLISECONDS, workQueue);
				executor.prestartAllCoreThreads();
				for (final String id : itemIds) {
					// An id no root accepts, or one that resolves to no item, gets no task.
					RootFolder folder = getRootFolder(id);
					if (folder != null) {
						final Item i = folder.getItem(id);
						if (i != null) {
							executor.execute(new Runnable() {

								public void run() {
									i.loadDetail(false);
									
									if(i.getDetail() != null) {
										items.add(i);
									}
								}

							});
						}
					}
				}

				try {
					// If an id was skipped or an item's detail stayed null, the count can never
					// reach itemIds.size(), so the wait then ends only through shouldFinish.
					while(!shouldFinish() && items.size() < itemIds.size()) {
						Thread.sleep(10);
					}
					
					// Queued tasks that have not started are dropped; shutdown does not interrupt
					// tasks already running.
					workQueue.clear();
					executor.shutdown();
					
					// wait shortly for termination
					Long start = System.currentTimeMillis();
					// Waits at most 300 ms more, and only while fewer than two items have arrived
					// and the pool is still finishing its running tasks.
					while(items.size() < 2 && executor.isTerminating() && System.currentTimeMillis() - start < 300) {
						Thread.sleep(10);
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				

			}

		};

    	long start = System.currentTimeMillis();
		execution.start();
		List<Item> result = execution.getResult();
		long duration = System.currentTimeMillis() - start;
		// On a null or empty first read, sleeps one second before reading again if the run took
		// under 100 ms, and otherwise reads again at once. For example, a run that comes back
		// empty after 40 ms is read again 1000 ms later, giving pool threads that finish late time
		// to add to the shared list.
		if (result == null || result.isEmpty()) {
			// fetch the result again, after a short wait if we finished prematurely
			try {
				if (duration < 100) {
					Thread.sleep(1000);
				}
				result = execution.getResult();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return result;
    }

    /**
     * Null when no root accepts the id or the root has no item for it.
     */
    private Item getItem(String itemId) {
        RootFolder folder = getRootFolder(itemId);
        if (folder != null) {
            return folder.getItem(itemId);
        }
        return null;
    }

    @ServiceMethod
    public NestedItem getNestedItem(String itemId) {
        // The cast requires the id to name a nested item; any other item kind throws
        // ClassCastException. Each successful lookup also runs loadDetail(true), so deleteItem and
        // addToITunes both trigger a detail load.
        NestedItem item = (NestedItem) getItem(itemId);
        if (item != null) {
            item.loadDetail(true);
        }
        return item;
    }

    /**
     * A null id stands for the server root and always gives a folder entry named after the server;
     * any other id gives null when it resolves to no item.
     */
    private PathItem pathItemForId(String id) {
        PathItem res = new PathItem();
        if (id == null) {
            res.setName(getServerName());
            res.setType(PathItem.Type.FOLDER);
            res.setItemId(null);
        } else {
            Item item = getItem(id);
            if (item == null) {
                return null;
            }
            res.setItemId(id);
            res.setName(item.getName());
            if (item.isFolder()) {
                res.setType(PathItem.Type.FOLDER);
            } else {
                res.setType(PathItem.Type.VIDEO);
            }
        }
        return res;
    }

    @ServiceMethod
    public List<PathItem> getPathItems(String itemId) {
        List<PathItem> res = new ArrayList<PathItem>();
        res.add(pathItemForId(null));
        String id = "";
        if (itemId != null) {
            RootFolder folder = getRootFolder(itemId);
            if (folder == null) {
                return res;
            }
            // split takes a regular expression, so a backslash separator is doubled to match
            // itself; any other separator is used as written.
            String separatorRegexp = "" + folder.getPathSeparator();
            if ("\\".equals(separatorRegexp)) {
                separatorRegexp = "\\\\";
            }
            
            for (String s : itemId.split(separatorRegexp)) {
                if (id.length() > 0) {
                    id += folder.getPathSeparator();
                }
                id += s;
                PathItem i = pathItemForId(id);
                if (i == null) {
                    return res;
                }
                res.add(i);
            }
        }
        return res;
    }

    @ServiceMethod
    public String deleteItem(String itemId) {
        NestedItem item = getNestedItem(itemId);
        if (item == null) {
            throw new ServiceError("Item not found.");
        }
        if (!item.isConverted()) {
            throw new ServiceError("Only converted files can be deleted.");
        }
        File file = item.getFile();
        if (!file.delete()) {
            throw new ServiceError("Error deleting the file.");
        }
        return "OK";
    }
}
