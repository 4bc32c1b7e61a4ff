/*
 * Browse service that resolves client item ids against root folders built from the FolderManager.
 * Each lookup calls getRootFolders again, so the folder list is rebuilt on every request and
 * nothing is cached between calls. getItems lists one folder, getItemsWithDetail loads details for
 * many ids within a limit, getNestedItem loads one item fully, and deleteItem builds on
 * getNestedItem.
 */
package com.galnelor.air.video.v0200.model;

import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.async.LimitedExecution;
import com.galnelor.air.video.common.folder.FolderManager;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.model.fs.FileSystemRootFolder;
import com.galnelor.air.video.v0200.model.itunes.ITunesRootFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(name="browseService", version = 200)
public class BrowseService {

    /**
     * Only FILE_SYSTEM and ITUNES folders become root folders; folders of any other type are left
     * out. The list is sized to the folder count.
     */
    public List<RootFolder> getRootFolders() {
        FolderManager folderManager = Registry.get().getFolderManager();
        List<RootFolder> result = new ArrayList<RootFolder>(folderManager.getFolders().size());
        for (FolderManager.Folder f : folderManager.getFolders()) {
            if (f.getType() == FolderManager.Folder.Type.FILE_SYSTEM) {
                FileSystemRootFolder rf = new FileSystemRootFolder(f.getId(), f.getLocation());
                rf.setName(f.getName());
                result.add(rf);
            } else if (f.getType() == FolderManager.Folder.Type.ITUNES) {
                ITunesRootFolder rf = new ITunesRootFolder(f.getId(), f.getLocation());
                rf.setName(f.getName());
                result.add(rf);
            }
        }
        return result;
    }

    /**
     * The first root folder whose canHandleId accepts the id wins, so the order of folders in
     * FolderManager decides which root handles an id that several could accept. Returns null when
     * no root accepts it.
     */
    private RootFolder getRootFolder(String itemId) {
        for (RootFolder f : getRootFolders()) {
            if (f.canHandleId(itemId)) {
                return f;
            }
        }
        return null;
    }

    @ServiceMethod
    public FolderContent getItems(String folderId) {
        // Three outcomes: a null id lists the root folders under the name "/"; an id that no root
        // accepts gives an empty list with no folder name; an accepted id whose item is not found
        // gives a null item list.
        FolderContent result = new FolderContent();
        if (folderId == null) {
            result.setFolderName("/");
            result.setItems(getRootFolders());
        } else {
            RootFolder folder = getRootFolder(folderId);
            if (folder == null) {
                result.setItems(new ArrayList<Item>());
            } else {
                Item item = folder.getItem(folderId);
                if (item == null) {
                    result.setItems(null);
                } else {
                    result.setFolderName(item.getName());
                    result.setItems(folder.getItems(folderId));
                }
            }
        }
        return result;
    }

    @ServiceMethod
    public List<Item> getItemsWithDetail(final List<String> itemIds) {
        // loading runs with a time limit; items loaded so far are returned
        LimitedExecution<List<Item>> execution = new LimitedExecution<List<Item>>(300) {
            @Override
            protected void execute() {
                // Set as the result before the loop so that ids already loaded are visible even if
                // the run stops early. The list type lets it be read while execute may still be
                // adding to it.
                List<Item> result = new CopyOnWriteArrayList<Item>();
                setResult(result);
                for (String itemId : itemIds) {
                    // Checked before each id, so at most the id currently loading finishes after a
                    // stop is requested.
                    if (shouldFinish()) return;
                    RootFolder rootFolder = getRootFolder(itemId);
                    if (rootFolder != null) {
                        Item item = rootFolder.getItem(itemId);
                        if (item != null) {
                            item.loadDetail(false);
                            // Ids with no root folder, no item or no detail after loading are left
                            // out of the result, so the result can be shorter than itemIds.
                            if (item.getDetail() != null) {
                                if (item instanceof NestedItem) {
                                    ((NestedItem) item).loadOriginalItemId();
                                }
                                result.add(item);
                            }
                        }
                    }
                }
            }
        };
        execution.start();
        List<Item> result = execution.getResult();
        // When nothing was loaded, the call waits two seconds before returning the null or empty
        // result. An interrupt during the wait is printed and the result is still returned.
        if (result == null || result.isEmpty()) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @ServiceMethod
    public NestedItem getNestedItem(String itemId) {
        RootFolder rootFolder = getRootFolder(itemId);
        if (rootFolder != null) {
            // The cast throws ClassCastException if the root folder returns an Item that is not a
            // NestedItem.
            NestedItem item = (NestedItem) rootFolder.getItem(itemId);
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
        // Resolution loads the detail and the original item id first, and deletion depends on that
        // id.
        NestedItem item = getNestedItem(itemId);
        if (item == null) {
            throw new ServiceError("Item not found.");
        } else {
            // Only items that have an original item id, meaning items found to be another item's
            // converted file, may be deleted.
            if (item.getOriginalItemId() == null) {
                throw new ServiceError("Only converted files can be deleted.");
            } else {
                File f = item.getFile();
                // File.delete returns false instead of throwing, so that failure is turned into a
                // ServiceError here.
                if (!f.delete()) {
                    throw new ServiceError("Error deleting the file.");
                }
                return "OK";
            }
        }
    }

}
