/*
 * Fills a PictureLoader cache ahead of time with users' profile pictures, and shows or evicts
 * content images through the same loader; it also holds a plain stream copy. Every image key is
 * the item's external URL with size query parameters appended, plus a video-frame suffix for
 * content of type 1. displayContent and removeContent build that key the same way, so an eviction
 * only matches a display done with the same width and height. Each preload call starts a new
 * background thread and reports failures only as a printed stack trace.
 */
package com.m123.chat.android.library.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.view.PictureLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PictureUtils {

    /**
     * Copies until read returns -1. A failed read or write is thrown, so a partial copy can be told
     * apart from a full one. Neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        // Reads up to 1024 bytes at a time and writes only count bytes, since a read can fill less
        // than the buffer; 2500 bytes may arrive as 1024, 1024 and 452.
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        while (true) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }


    /**
     * Preload the profile pictures of the given list at the specified size
     */
    public static void preLoadProfilePicture(final PictureLoader pictureLoader, final List objects, final int sizePx) {
        PictureUtils.preLoadProfilePicture(pictureLoader, objects, sizePx, 0);
    }


    /**
     * Preload the profile pictures of the given list, starting at startIndex, at the specified size
     */
    public static void preLoadProfilePicture(final PictureLoader pictureLoader, final List objects, final int sizePx, final int startIndex) {
        // The work runs on a fresh thread, so this returns at once and nothing tells the caller
        // when loading ends, while the list is read from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null loader, null list or empty list does nothing, and a startIndex at or
                    // past the size skips the loop.
                    if (pictureLoader != null && objects != null && objects.size() > 0) {
                        for (int i = startIndex; i < objects.size(); i++) {
                            final Object object = objects.get(i);
                            User user;
                            // A Dialog stands for its other user, and any other element is cast to
                            // User; an element of another type throws here, which ends the whole
                            // loop at the catch.
                            if (object instanceof Dialog) {
                                user = ((Dialog)object).getOtherUser();
                            } else {
                                user = (User) object;
                            }
                            
                            PictureUtils.preLoadProfilePicture(pictureLoader, user, sizePx);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Preload the profile pictures of the given list around startIndex, at the specified size
     *
     * @param scrollDirection UP or DOWN
     */
    public static void preLoadProfilePicture(final PictureLoader pictureLoader, final List<Object> objects, final int sizePx, final int startIndex, final String scrollDirection) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (objects != null && objects.size() > 0) {
                        int preloadCount = 20;
                        // The direction is compared without case, so any value other than UP, such
                        // as DOWN, takes the else branch; a null value throws inside the try.
                        if (scrollDirection.equalsIgnoreCase("UP")) {
                            // Walks backwards from startIndex - 1 to at most 20 items earlier;
                            // startIndex 25 loads 24 down to 5, and startIndex 3 loads 2 down to
                            // 0.
                            int minLimit = Math.max(startIndex - preloadCount, 0);

                            for (int i = startIndex - 1; i >= minLimit; i--) {
                                if (i < objects.size()) {
                                    final Object object = objects.get(i);
                                    // Elements go in as plain Objects, so unlike the list-only
                                    // overload a Dialog is not unwrapped, and the helper loads
                                    // nothing for it.
                                    PictureUtils.preLoadProfilePicture(pictureLoader, object, sizePx);
                                }
                            }
                        } else {
                            // The forward window begins 20 items after startIndex and spans up to
                            // 20 more. With startIndex 10, 100 items loads 30 to 49, 35 items
                            // loads 30 to 34, and 25 items loads nothing.
                            int minLimit = Math.min(startIndex + preloadCount, objects.size());
                            int maxLimit = Math.min(minLimit + preloadCount, objects.size());

                            for (int i = minLimit; i < maxLimit; i++) {
                                if (i < objects.size()) {
                                    final Object object = objects.get(i);
                                    PictureUtils.preLoadProfilePicture(pictureLoader, object, sizePx);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A failure to start the thread is ignored.
        try {
            thread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Only User objects with a non-empty external picture URL are loaded. The same sizePx is
     * appended as both width and height, so 100 gives the suffix &w=100&h=100, and that string is
     * the key handed to setImageInCache.
     */
    private static void preLoadProfilePicture(final PictureLoader pictureLoader, final Object object, final int sizePx) {
        if (pictureLoader != null && object instanceof User) {
            String imagePath = ((User) object).getExternalProfilePictureUrl();
            if (!TextUtils.isEmpty(imagePath)) {
                imagePath = imagePath + "&w="+sizePx+"&h="+sizePx;
                pictureLoader.setImageInCache(imagePath, sizePx);
            }
        }
    }


    /**
     * Display content in given image view
     */
    public static void displayContent(final PictureLoader pictureLoader, final Content content, final int imageWidthPx, final int imageHeightPx, final ImageView imageViewContent, final ImageView imageViewContentPlay) {
        if (pictureLoader != null && content != null) {
            String externalUrl = content.getExternalUrl();
            if (!TextUtils.isEmpty(externalUrl)) {
                // Width and height are added only when positive, so 300 by 0 gives just &w=300;
                // the order, w then h, is part of the key.
                if (imageWidthPx > 0) {
                    externalUrl = externalUrl + "&w=" + imageWidthPx;
                }

                if (imageHeightPx > 0) {
                    externalUrl = externalUrl + "&h=" + imageHeightPx;
                }

                // type 1 is a video
                if (imageViewContentPlay != null) {
                    imageViewContentPlay.setVisibility(content.getType().intValue() == 1 ? View.VISIBLE : View.GONE);
                }

                // Type 1 content gets the extra suffix after the size parameters, and
                // removeContent appends it in the same place, so both build an identical key.
                if(content.getType().intValue()== 1){
                    externalUrl = externalUrl +"&f=jpg&masterVideo=True";
                }
                // The view's tag holds the exact URL requested, the same string passed to
                // displayImage below.
                imageViewContent.setTag(externalUrl);

                pictureLoader.displayImage(externalUrl, imageViewContent, imageHeightPx, -1);
            }
        }
    }
    
    
    /**
     * Remove specified contents from PictureLoader caches (onMemory and onDisk).
     */
    public static void removeContents(final PictureLoader pictureLoader, final List<Content> contents, final int imageWidthPx, final int imageHeightPx) {
        // Null or empty lists do nothing, and each content is evicted with the same width and
        // height, which must match those used to display it.
        if (contents != null && contents.size() > 0) {
            for (final Content content : contents) {
                removeContent(pictureLoader, content, imageWidthPx, imageHeightPx);
            }
        }
    }
    
    
    /**
     * Remove specified content from PictureLoader caches (onMemory and onDisk).
     */
    private static void removeContent(final PictureLoader pictureLoader, final Content content, final int imageWidthPx, final int imageHeightPx) {
        if (pictureLoader != null && content != null) {
            String externalUrl = content.getExternalUrl();
            if (!TextUtils.isEmpty(externalUrl)) {
                if (imageWidthPx > 0) {
                    externalUrl = externalUrl + "&w=" + imageWidthPx;
                }

                if (imageHeightPx > 0) {
                    externalUrl = externalUrl + "&h=" + imageHeightPx;
                }

                if(content.getType().intValue()== 1){
                    externalUrl = externalUrl +"&f=jpg&masterVideo=True";
                }
                
                pictureLoader.removeImageFromCaches(externalUrl);
            }
        }
    }
}
