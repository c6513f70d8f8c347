/*
 * Loads sprite sheet definitions from a binary index resource and loads the PNG images their
 * frames point to, either while reading or on demand. Every cache registers itself in a static
 * list so that loadPng can reuse an image any sheet already holds instead of reading the file
 * again. A single static slot in loadCachedImage keeps the most recently loaded image. An optional
 * static character map records one character per frame read.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
   private Hashtable imageSets = new Hashtable();
   private static Image cachedImage = null;
   private static String cachedPath;
   private static Vector instances = new Vector();
   /**
    * Holds one character per frame read, in read order, when the last constructor asked for it,
    * and is null otherwise; each new cache resets it.
    */
   public static String charMap;

   /**
    * Reads only the resource named by appending .idx; if it is missing, the cache stays empty but
    * is still registered.
    */
   public ImageCache(String name, boolean loadAll, boolean useCache, boolean buildCharMap) {
      if (buildCharMap) {
         charMap = "";
      } else {
         charMap = null;
      }

      int firstIndex = 0;
      int indexOffset = 0;
      InputStream indexStream;
      if ((indexStream = this.getClass().getResourceAsStream(new StringBuffer().append(name).append(".idx").toString())) != null) {
         this.loadIndex(name, indexStream, useCache);
      }

      instances.addElement(this);
      Application.collectGarbage();
   }

   private void loadIndex(String path, InputStream stream, boolean useCache) {
      DataInputStream in = new DataInputStream(stream);
      Application.printMemoryStatus();
      // Image file names use the text between the first character and the first dot; for a path
      // "/menu.x", frames name files such as menu_03.png or menu_12.png.
      String baseName = path.substring(1, path.indexOf("."));
      // One name list is shared by every sheet read from this index, so image indices are
      // positions in that common list.
      Vector imageNames = new Vector();

      try {
         short header = in.readShort();
         short imagesCount = in.readShort();
         short setCount = in.readShort();
         int setIdx = 0;

         while (setIdx < setCount) {
            short frameCount = in.readShort();
            String setName = in.readUTF();
            this.imageSets.get(setName);
            Object set = new SpriteSheet();
            this.imageSets.put(setName, set);

            ((SpriteSheet)set).frameCount = frameCount;
            ((SpriteSheet)set).frameData = new short[frameCount * 8];
            // Per-frame image indices exist only when the index lists more than one image;
            // otherwise every frame uses image 0.
            if (imagesCount > 1) {
               ((SpriteSheet)set).imageIndex = new byte[((SpriteSheet)set).frameCount];
            }

            ((SpriteSheet)set).images = new Image[imagesCount];
            ((SpriteSheet)set).imageNames = imageNames;
            int frameIdx = 0;

            while (frameIdx < frameCount) {
               short charCode = in.readShort();
               short fileIdx;
               String fileName;
               // File numbers below 10 get a leading zero.
               if ((fileIdx = in.readShort()) > 9) {
                  fileName = new StringBuffer().append(baseName).append("_").append(fileIdx).append(".png").toString();
               } else {
                  fileName = new StringBuffer().append(baseName).append("_0").append(fileIdx).append(".png").toString();
               }

               ((SpriteSheet)set).addName(fileName);
               short frameX = in.readShort();
               short frameY = in.readShort();
               short frameW = in.readShort();
               short frameH = in.readShort();
               short offsetX = in.readShort();
               short offsetY = in.readShort();
               // Stores the position of this frame's file in the shared name list, narrowed to a
               // byte.
               if (((SpriteSheet)set).imageIndex != null) {
                  ((SpriteSheet)set).imageIndex[frameIdx] = (byte)((SpriteSheet)set).indexOfName(fileName);
               }

               ((SpriteSheet)set).setFrame(frameIdx, frameX, frameY, frameW, frameH, offsetX, offsetY);
               // With useCache the frame's image loads now instead of on first use.
               if (useCache) {
                  ensureFrame((SpriteSheet)set, frameIdx);
               }

               if (charMap != null) {
                  charMap = new StringBuffer().append(charMap).append((char)charCode).toString();
               }

               setIdx++;
               frameIdx++;
            }
         }

         // A read error ends loading silently and keeps the sheets read so far.
         in.close();
      } catch (IOException e) {
      }

      Application.printMemoryStatus();
   }

   public final int size() {
      return this.imageSets.size();
   }

   /**
    * Returns an image that any cache already holds under this path; otherwise reads it with
    * Image.createImage after a garbage collection, returning null if the read fails.
    */
   public static final Image loadPng(String path) {
      Image cached;
      if ((cached = findImage(path)) != null) {
         return cached;
      } else {
         Application.collectGarbage();
         Application.printMemoryStatus();

         try {
            System.out.println(new StringBuffer().append("Loading PNG ").append(path).toString());
            return Image.createImage(path);
         } catch (IOException e) {
            System.out.println(new StringBuffer().append("** Failed loading PNG ").append(path).append(" **").toString());
            return null;
         }
      }
   }

   public final SpriteSheet getImageSet(String name) {
      return (SpriteSheet)this.imageSets.get(name);
   }

   public static final Image loadCachedImage(String path) {
      // Single-slot cache keyed by the path without its leading slash; a different path drops the
      // old image first so it can be collected before the new one is read.
      if (cachedImage == null || cachedPath.compareTo(path) != 0) {
         cachedImage = null;
         cachedImage = loadPng(new StringBuffer().append("/").append(path).toString());
         cachedPath = path;
      }

      return cachedImage;
   }

   /**
    * Picks the frame's image (index 0 for single-image sheets) and loads it only if that slot is
    * still empty.
    */
   public static final void ensureFrame(SpriteSheet set, int frame) {
      byte imgIdx = 0;
      if (set.imageIndex != null) {
         imgIdx = set.imageIndex[frame];
      }

      if (set.images[imgIdx] == null) {
         String imgPath = (String)set.imageNames.elementAt(imgIdx);
         set.images[imgIdx] = loadCachedImage(imgPath);
      }
   }

   public final void releaseImages() {
      Enumeration sets = this.imageSets.elements();

      while (sets.hasMoreElements()) {
         SpriteSheet set = (SpriteSheet)sets.nextElement();
         set.releaseImages();
      }
   }

   public final void reloadImages() {
      Enumeration sets = this.imageSets.elements();

      while (sets.hasMoreElements()) {
         SpriteSheet set = (SpriteSheet)sets.nextElement();
         set.reloadImages();
      }
   }

   /**
    * Searches the caches in creation order and returns the first match.
    */
   public static final Image findImage(String path) {
      for (int i = 0; i < instances.size(); i++) {
         ImageCache cache = (ImageCache)instances.elementAt(i);
         Image img;
         if ((img = cache.findCachedImage(path)) != null) {
            return img;
         }
      }

      return null;
   }

   /**
    * Matches the path against the name of each loaded image with a slash prepended; slots not yet
    * loaded never match.
    */
   public final Image findCachedImage(String path) {
      Enumeration sets = this.imageSets.elements();

      while (sets.hasMoreElements()) {     
         SpriteSheet set = (SpriteSheet)sets.nextElement();
         for (int i = 0; i < set.imageNames.size(); i++) {
            String name = (String)set.imageNames.elementAt(i);
            if (set.images[i] != null && path.equals(new StringBuffer().append("/").append(name).toString())) {
               System.out.println(new StringBuffer().append("found image ").append(path).append(" in cache. matched:").append(name).toString());
               return set.images[i];
            }
         }
      }

      return null;
   }
}
