/*
 * Wraps a FileMaker container held on the parent side and named by a long token; most operations
 * pass that token to PluginContext.callback with a request code, write the arguments and read back
 * the reply. Static factories build containers from files, URLs, byte streams or BufferedImages
 * and choose a path by API version: 53 or lower adds typed streams one at a time, 54 hands the
 * file or bytes to the parent in one request, and later versions push the data through
 * FMBinaryOutputStream in 64 KiB chunks. Reading lists stream types once into a cache, ranks them
 * in getBestQuadChar, and serves each stream through a buffered reader that fetches byte ranges on
 * demand. Adding a stream clears the cache so the next lookup asks the parent again.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.JackInputStream;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.unicode.Compress;
import com.nortetix.fmkit.unicode.EndOfInputException;
import com.nortetix.fmkit.unicode.Expand;
import com.nortetix.fmkit.unicode.IllegalInputException;
import com.nortetix.io.IOUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container value whose data stays on the parent side; this object holds only the token, a cached
 * list of stream types and, when built by the factory, the FMData it came from.
 */
public class FMBinary
extends FMType
implements FMBinaryInterface
{
    private final static Logger log = Logger.getLogger(FMBinary.class.getName());
     
     /**
      * Handle of the container on the parent side; every callback below sends it first so the
      * parent knows which container is meant.
      */
     protected long cToken;
    /**
     * Cache of the stream types, in the parent's index order, filled by getStreamTypes and set
     * back to null by addDataStream.
     */
    private List streamTypes;
    /**
     * Set only by the three-argument constructor; getBestInputStream returns null while this is
     * null.
     */
    private FMData fmData;
    
     // creates an empty container that streams can then be added to
     FMBinary(PluginContext context) {
          // Asks the parent for a new empty container and keeps the token it returns.
          cToken = createBinary(context);
     }
     
     // wraps a container that was already created by FileMaker
     private FMBinary(final long cToken) {
          this.cToken = cToken;
     }
     
     // used by the factory to create an FMBinary object from a boxed C object
     FMBinary(final long cToken, final FMData fmData) {
          this.cToken = cToken;
          this.fmData = fmData;
     }
     
    FMBinary(PluginContext pluginContext, File file, final String filename) {
        // Sends the canonical path, the display name and the file length as a long, then reads the
        // new container's token from the reply.
        cToken = pluginContext.callback(CodeToParent.createFmBinaryFromFile, out -> {
            out.writeUTF16String(file.getCanonicalPath());
            out.writeUTF16String(filename);
            out.writeLong(file.length());
        }, DataInputStream::readLong);
     }
    
    FMBinary(PluginContext pluginContext, byte[] bytes, final String filename) {
        // Sends the name, then the byte count as an int ahead of the bytes themselves, so the
        // parent knows how many bytes follow; the reply is the token.
        cToken = pluginContext.callback(CodeToParent.createFmBinaryFromBytes, out -> {
            out.writeUTF16String(filename);
            out.writeInt(bytes.length);
            out.write(bytes);
        }, DataInputStream::readLong);
     }
     
     private FMBinary(final long cToken, final long binaryContext) {
          this.cToken = cToken;
     }

     @Override
    public String getAsString(PluginContext context) {
        // Returns Object.toString of this wrapper, not the container's data; asString is the
        // method that converts the FMData.
        return super.toString();
    }
    
     public static FMBinary fmBinaryForFile(File file, PluginContext context) throws IOException {
          // Uses the file's own name as the container's file name.
          return fmBinaryForFile(file, file.getName(), context);
     }
     
     public static FMBinary fmBinaryForFile(File file, String filename, PluginContext context) throws IOException {
          // A null name falls back to the file's name, so a caller may pass null to keep it.
          if(filename == null)
               filename = file.getName();
          
          log.log(Level.INFO, "Creating container for file " + file);
          return fmBinaryForFile(file, filename, null, context);
     }
     
     /**
      * Picks the upload path by API version; the stream is opened first and closed by
      * try-with-resources whichever branch runs.
      */
     public static FMBinary fmBinaryForFile(File file, String filename, String optionalContentType, PluginContext context) throws IOException {
          if(filename == null)
               filename = file.getName();
          
          log.log(Level.INFO, "Creating container for file " + file);
          
          // Java can open FILE files greater than 2GB, but the size needs to be a long
          // unfortunately we have to convert it here to an int.  No error is currently generated
          // if it overflows.  
          final FMBinary result;
          
          try (FileInputStream in = new FileInputStream(file)) {
               if(context.getFileMakerAPIVersion() <= 53) {
                    // The old path reads the whole file into memory; the int cast gives the
                    // expected size to getInputStreamAsBytes.
                    result = fmBinaryForData(in, filename, optionalContentType, (int)file.length(), context);
               } else if(context.getFileMakerAPIVersion() <= 54) {
                    // For version 54 the parent reads the file by path, so this stream is opened
                    // but not read.
                    result = new FMBinary(context, file, filename);
               } else {
                    // Later versions copy the file in 64 KiB pieces; the output stream's close
                    // flushes its buffer and tells the parent the container is finished.
                    try (final FMBinaryOutputStream outputStream = new FMBinaryOutputStream(context, filename, optionalContentType)) {
                        IOUtils.writeInputToOutput(in, outputStream, 65536);
                        result = outputStream.getFmBinary();
                     }
               }
               return result;
          }
     }
     
     public static FMType fmBinaryForUrl(URL url, PluginContext context) throws IOException {
          // Takes the stream, name, content type and length from the URL's stream info, then
          // builds the container from the buffered bytes.
          final InputStreamInfo info = PluginUtils.getInputStreamInfoForUrl(url);
          
          final InputStream in = new BufferedInputStream(info.getStream());
          try {
               return fmBinaryForData(in, info.getName(), info.getContentType(), (int)info.getLength(), context);
          } finally {
               // getInputStreamAsBytes also closes the stream it reads, so this close runs on a
               // stream already closed on the normal path.
               in.close();
          }
     }
     
     public static FMBinary fmBinaryForData(InputStream data, String filename, PluginContext context) throws IOException {
          // Size 0 makes getInputStreamAsBytes read until end of stream instead of into a fixed
          // array.
          return fmBinaryForData(data, filename, 0, context);
     }
     
     public static FMBinary fmBinaryForData(InputStream data, String filename, int size, PluginContext context) throws IOException {
          return fmBinaryForData(data, filename, null, size, context);
     }
     
     public static FMBinary fmBinaryForData(InputStream data, String filename, String optionalContentType, int size, PluginContext context) throws IOException {
          // Loads the whole stream into a byte array first, so every version path below works from
          // bytes.
          return fmBinaryForData(getInputStreamAsBytes(data, size), filename, optionalContentType, context);
     }
     
    public static FMBinary fmBinaryForData(byte[] bytes, final String filename, @Nullable String optionalContentType, PluginContext context)
            throws IOException {
        
          final FMBinary result;
          // For version 53 or lower the container is built stream by stream: image data plus size
          // when dimensions can be read, otherwise a plain data stream, and then the file name.
          if(context.getFileMakerAPIVersion() <= 53) {
               result = new FMBinary(context);
               // The content type wins over the file name when it maps to a QuadChar.
               final QuadChar quadChar = getQuadChar(filename, optionalContentType);
               final Dimension dimension;
               Dimension dimension1 = null;
               if(quadChar.isImage()) {
                    try {
                         // A failure to read dimensions is only logged; dimension stays null and
                         // the bytes are added as a plain data stream.
                         dimension1 = getImageDimensions(bytes);
                    } catch(IOException e) {
                         log.log(Level.WARNING, "Could not calculate image dimensions for " + filename, e);
                    }
               }
               dimension = dimension1;
               
               if(dimension != null) {
                    log.log(Level.FINE, "Returning " + quadChar + " image with dimensions " + dimension.getWidth() + "x" + dimension.getHeight());
                    // Dimensions go through int to short because the size stream stores two 16-bit
                    // values.
                    result.addImageData(null, bytes, (short)(int)dimension.getWidth(), (short)(int)dimension.getHeight(), quadChar, context);
               } else {
                    result.addDataStream(bytes, quadChar, context);
               }
               
               result.setFileName(filename, context);
          } else if(context.getFileMakerAPIVersion() <= 54) {
              result = new FMBinary(context, bytes, filename);
          } else {
              // Same chunked upload as fmBinaryForFile, fed from memory instead of a file.
              try (final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
                   final FMBinaryOutputStream outputStream = new FMBinaryOutputStream(context, filename, optionalContentType)) {
                  IOUtils.writeInputToOutput(inputStream, outputStream, 65536);
                  result = outputStream.getFmBinary();
              }
          }
          return result;
     }
     
    /**
     * Returns null when no ImageIO reader recognizes the bytes; otherwise the first reader reports
     * the size of image index 0 without decoding pixels.
     */
    private static Dimension getImageDimensions(byte[] bytes) throws IOException {
         log.log(Level.INFO, "Calculating dimensions for image with length " + bytes.length);
         final ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
         // ImageIO.createImageInputStream can return null, which is why the finally block checks
         // in before closing it.
         final ImageInputStream in = ImageIO.createImageInputStream(baos);
         
         try {
              final Iterator readers = ImageIO.getImageReaders(in);
              if(!readers.hasNext())
                   return null;
              
              final ImageReader reader = (ImageReader) readers.next();
              try {
                   reader.setInput(in);
                   return new Dimension(reader.getWidth(0), reader.getHeight(0));
              } finally {
                   // Disposing the reader frees its native resources even when getWidth or
                   // getHeight throws.
                   reader.dispose();
              }
         } finally {
              baos.close();
              if(in != null)
                   in.close();
         }
    }
     
     /**
      * Maps a MIME type first; when it is null or unknown to QuadChar the file name's extension
      * decides, for example "image/png" before "photo.jpg".
      */
     private static QuadChar getQuadChar(final String filename, @Nullable final String optionalContentType) {
          QuadChar quadChar = null;
          if(optionalContentType != null)
               quadChar = QuadChar.forMimeType(optionalContentType);
          if(quadChar == null)
               quadChar = QuadChar.forFilename(filename);
          
          return quadChar;
     }
     
     public static FMBinary fmBinaryForImage(BufferedImage image, String filename, PluginContext context) throws IOException {
          // A null image gives a null container instead of an exception.
          if(image == null)
               return null;
          
          // Width and height are stored as shorts in the size stream, so anything above 32767
          // pixels is refused here.
          if(image.getWidth() > Short.MAX_VALUE || image.getHeight() > Short.MAX_VALUE)
               throw new IllegalArgumentException("Image dimension(s) exceed maximum of " + Short.MAX_VALUE + " pixels");
          
          // An empty or null name becomes "image", which the next check then gives an extension.
          if(filename == null || filename.length() == 0)
               filename = "image";
          
          // ImageIO picks its writer from the extension, so a name without a dot gets ".png" for
          // ARGB images, which keeps alpha, and ".jpg" otherwise.
          if(filename.indexOf('.') == -1) {
               // no extension, so we have to add one to ensure that ImageIO has a format writer available
               if(image.getType() == BufferedImage.TYPE_INT_ARGB)
                    filename = filename + ".png";
               else
                    filename = filename + ".jpg";
          } else if((filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg")) && (image.getType() == BufferedImage.TYPE_INT_ARGB || image.getColorModel().getTransparency() != Transparency.OPAQUE)) {
               // JPEG cannot store transparency, so draw the image onto an opaque white background
               log.log(Level.INFO, "Saving transparent image as " + filename + ", converting to opaque image with white background");
               // Blank opaque image of the same size from the default screen configuration;
               // filling it white first makes transparent pixels come out white in the JPEG.
               final BufferedImage opaqueImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.OPAQUE);
               final Graphics2D graphics = opaqueImage.createGraphics();
               graphics.setColor(Color.WHITE);
               graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
               graphics.drawImage(image, 0, 0, null);
               graphics.dispose();
               
               // From here the opaque copy is what gets encoded and measured.
               image = opaqueImage;
          }

          final FMBinary result = new FMBinary(context);
          // The name is set before any stream is added; a name whose extension is not an image
          // type throws just below.
          result.setFileName(filename, context);

          final QuadChar qc = QuadChar.forFilename(filename);
          if(!qc.isImage())
               throw new IllegalArgumentException("File " + filename + " is not an image");
          
          final ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
          // The text after the last dot is the ImageIO format name, so "photo.jpeg" is written
          // with format "jpeg".
          ImageIO.write(image, filename.substring(filename.lastIndexOf('.')+1), baos);
          // Passing the BufferedImage lets addImageData build any extra JPEG copy without decoding
          // the bytes again.
          result.addImageData(image, baos.toByteArray(), (short) image.getWidth(), (short) image.getHeight(), qc, context);
          
          return result;
     }

    @Override
    public List getStreamTypes(PluginContext context) {
        // Fills the cache once: asks for the count, then the type string of each index, so list
        // positions match the parent's stream indexes.
        if (streamTypes == null) {
            streamTypes = new ArrayList(4);
            int streamCount = _getStreamCount(cToken, context);
            for (int i = 0; i < streamCount; i++) {
                String typeString = _getTypeForIndex(cToken, i, context);
                // Only a four-character string makes a QuadChar; anything else, null included, is
                // kept as Unknown so later indexes stay aligned.
                if (typeString != null && typeString.length() == 4) {
                    streamTypes.add(new QuadChar(typeString));
                } else {
                    log.info("Illegal quadChar type '" + typeString + "' when trying to read container streams");
                    streamTypes.add(QuadChar.Unknown);
                }
            }
        }

        return streamTypes;
    }
     
     /**
      * Ranks stream types in a fixed order: TIFF, PDF, PICT, GIF, PNG, generic file data, then
      * JPEG. Failing all of these it takes the first type in list order that is not null, FileName
      * or ResourceFork, and it returns null for an empty container or one holding only skipped
      * types.
      */
     @Override
     public QuadChar getBestQuadChar(final PluginContext context) {
          QuadChar result = null;
          final List streamTypes = getStreamTypes(context);
          
          if(streamTypes.size() == 0) {
               result = null;
          } else if(streamTypes.contains(QuadChar.ImageTIFF)) {
               result = QuadChar.ImageTIFF;
          } else if(streamTypes.contains(QuadChar.ImagePDF)) {
               result = QuadChar.ImagePDF;
          } else if(streamTypes.contains(QuadChar.ImagePICT)) {
               result = QuadChar.ImagePICT;
          } else if(streamTypes.contains(QuadChar.ImageGIF)) {
               result = QuadChar.ImageGIF;
          } else if(streamTypes.contains(QuadChar.ImagePng)) {
               result = QuadChar.ImagePng;
          } else if(streamTypes.contains(QuadChar.FileData)) {
               result = QuadChar.FileData;
          } else if(streamTypes.contains(QuadChar.ImageJPEG)) {
               result = QuadChar.ImageJPEG;
          } else {
               for(Iterator iterator = streamTypes.iterator(); iterator.hasNext();) {
                   QuadChar eachQ = (QuadChar) iterator.next();
                   if(eachQ == null || eachQ.equals(QuadChar.FileName) || eachQ.equals(QuadChar.ResourceFork))
                       continue;
                   result = eachQ;
                   break;
               }
          }
          
          return result;
     }
     
     @Override
     public InputStream getBestInputStream(final PluginContext context) {
        // Only a container wrapped from FMData by the factory constructor yields a stream here;
        // other instances get null.
        if (fmData == null)
            return null;
        final QuadChar bestQ = getBestQuadChar(context);

        if (bestQ != null)
            return getStreamForType(bestQ, context);
        else
            return null;
    }
    
    @Override
    public String asString() {
        try {
            // Delegates to whichever converter is registered for String and feeds it the wrapped
            // FMData; a missing conversion turns into an unchecked exception.
            final Converter converter = FMType.converterForClass(String.class);
            return (String) converter.convertData(fmData, String.class, null);
        } catch (UnsupportedTypeConversionException e) {
            throw new RuntimeException(e);
        }
    }
     
     @Override
     public InputStream getStreamForType(QuadChar type, final PluginContext context) {
          // A ZLIB stream is read with the expand flag set and wrapped in GZIPInputStream, so
          // callers get the inflated bytes.
          if("ZLIB".equals(type.toString())) {
               try {
                    // The stream index is the type's position in the cached list, which mirrors
                    // the parent's index order.
                    return new GZIPInputStream(new FMBinaryInputStream(getStreamTypes(context).indexOf(type), true, context), 8192);
               } catch(IOException e) {
                    throw new RuntimeException(e);
               }
          } else {
               return new FMBinaryInputStream(getStreamTypes(context).indexOf(type), false, context);
          }
     }

    private int _getStreamCount(long cToken, PluginContext context) {
         // The reply is a single int with the number of streams in the container.
         return (int) context.callback(CodeToParent.getStreamCount, out -> {
             out.writeLong(cToken);
         }, DataInputStream::readInt);
    }

    private long _getTotalSize(long cToken, PluginContext context) {
        return (int) context.callback(CodeToParent.getStreamTotalSize, out -> {
            out.writeLong(cToken);
        }, DataInputStream::readInt);
    }

    private String _getTypeForIndex(long cToken, int whichStream, PluginContext context) {
        // Returns the four-character type of one stream, read as a UTF-16 string from the reply.
        return context.callback(CodeToParent.getStreamType, out -> {
            out.writeLong(cToken);
            out.writeInt(whichStream);
        }, JackInputStream::readUTF16String);
    }

    /**
     * Asks the parent for length bytes of one stream starting at srcOffset and copies the reply
     * into bytes starting at destOffset.
     */
    final private void _getData(final long cToken, final int streamIndex, final int srcOffset, final int destOffset, final int length, final byte[] bytes, final PluginContext context) {
        context.callback(CodeToParent.getStreamData, out -> {
            out.writeLong(cToken);
            out.writeInt(streamIndex);
            out.writeInt(srcOffset);
            out.writeInt(length);
        }, in -> {
            int bytesToRead, totalBytesRead, read, offset;
            bytesToRead = length;
            totalBytesRead = 0;
            // Reads in a loop because one read can return fewer bytes than asked; for example,
            // asking 65536 bytes and getting 40000 then 25536 ends with offset advanced by 40000
            // and totalBytesRead 65536.
            for(offset = destOffset;  ; offset += read) {
                read = in.read(bytes, offset, bytesToRead);
                log.fine("Read from FMBinary " + read + " bytes");
                bytesToRead -= read;
                totalBytesRead += read;
                if(bytesToRead <= 0)
                    break;
            }

            return totalBytesRead;
        });
    }

    /**
     * Sends the type string and the byte count before the data; the null reader means no reply is
     * parsed.
     */
    void _addStream(final long cToken, final String dataType, final int dataSize, final byte[] data, final PluginContext context) {
        context.callback(CodeToParent.addStream, out -> {
            out.writeLong(cToken);
            out.writeUTF16String(dataType);
            out.writeInt(dataSize);
            out.write(data);
        }, null);
    }
     
     private void _removeStream(final long cToken, final String dataType, final PluginContext context) {
          context.callback(CodeToParent.removeStream, out -> {
              out.writeLong(cToken);
              out.writeUTF16String(dataType);
          }, null);
     }
     
     private native void _removeAllStreams(final long cToken);

    private int _getSize(final long cToken, final int streamIndex, final PluginContext context) {
         return (int) context.callback(CodeToParent.getStreamSize, out -> {
             out.writeLong(cToken);
             out.writeInt(streamIndex);
         }, DataInputStream::readInt);
    }

    private long createBinary(final PluginContext context) {
         // The reply is the new container's token as a long.
         return (Long) context.callback(CodeToParent.createFmBinary, null, DataInputStream::readLong);
     }
     
     /**
      * Package access to the token for code that must hand this container back to the parent.
      */
     long cToken() {
          return cToken;
     }

     @Override
     public long getTotalSize(final PluginContext context) {
          return _getTotalSize(cToken, context);
     }
     
     /**
      * Adds the image bytes, then a size stream when both dimensions are positive, and for formats
      * other than JPEG and GIF also a JPEG copy. The recursive call passes QuadChar.ImageJPEG,
      * which fails the format check, so the recursion goes only one level.
      */
     public void addImageData(BufferedImage img, byte[] data, short width, short height, final QuadChar imageType, final PluginContext context) throws IOException {
         addDataStream(data, imageType, context);
          if(width > 0 && height > 0)
              _addSizeData(width, height, context);
          
          // Compares by reference, so only the QuadChar constants themselves skip the extra JPEG
          // copy.
          if(imageType != QuadChar.ImageJPEG && imageType != QuadChar.ImageGIF) {
               // also store a JPEG representation of images in other formats
               if(img == null) {
                    // we were not given an image, only data, so turn it into one
                    img = ImageIO.read(new ByteArrayInputStream(data));
               }
               
               if(img != null) {
                    log.log(Level.FINE, "Adding additional image data by converting from " + imageType + " to JPEG");
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                    try {
                         // TYPE_INT_RGB has no alpha, and filling it white before drawing makes
                         // transparent areas white instead of black.
                         final BufferedImage jpgVersion = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                         final Graphics  graphics = jpgVersion.getGraphics();
                         graphics.setColor(Color.WHITE);
                         graphics.fillRect(0, 0, jpgVersion.getWidth(), jpgVersion.getHeight());
                         graphics.drawImage(img, 0, 0, null);
                         graphics.dispose();
                    
                    
                         // Writes as "jpg" so the copy matches the ImageJPEG type it is stored
                         // under.
                         ImageIO.write(jpgVersion, "jpg", baos);
                    } catch(OutOfMemoryError e) {
                         // not enough memory for an opaque copy, so write the original image directly
                         ImageIO.write(img, "jpg", baos);
                    }
                    
                    // Adds the JPEG stream and its size; a size stream already present is removed
                    // first by addDataStream.
                    addImageData(img, baos.toByteArray(), (short)img.getWidth(), (short)img.getHeight(), QuadChar.ImageJPEG, context);
               } else {
                    log.log(Level.WARNING, "Unable to generate JPEG representation of image " + imageType);
                    // it will still contain the same single data item
               }
          }
     }
     
     /**
      * With size below 1 reads until end of stream into a growing buffer; otherwise fills an array
      * of exactly size bytes and stops early at end of stream, leaving the remaining bytes zero.
      * The input stream is closed in every case.
      */
     public static byte[] getInputStreamAsBytes(InputStream in, int size) throws IOException {
          try {
               final byte[] result;
               if(size < 1) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
                    final byte[] buffer = new byte[8192];
                    int lastBytesRead;
                    while((lastBytesRead = in.read(buffer)) != -1)
                         out.write(buffer, 0, lastBytesRead);
                    out.flush();
                    
                    result = out.toByteArray();
               } else {
                    result = new byte[size];
                    int offset = 0;
                    // Loops because read may return fewer bytes than asked; with size 10000 and
                    // reads of 4096, 4096 and 1808 the loop ends when offset reaches 10000.
                    while(offset != result.length) {
                         final int bytesRead = in.read(result, offset, result.length-offset);
                         if(bytesRead == -1)
                              break;
                         else
                              offset += bytesRead;
                    }
               }
               return result;
          } finally {
               in.close();
          }
     }
 
     private void _addSizeData(final short width, final short height, final PluginContext context) {
         // Sends width and height as two shorts in a size stream attached to this container.
         addSize(cToken, width, height, context);
     }

     /**
      * Reads the first 16-bit big-endian value of the ImageSize stream; bytes 0x01 and 0x2C give
      * (1 << 8) | 44 = 300.
      */
     @Override
     public short getWidth(final PluginContext context) {
          try {
               final InputStream stream = getStreamForType(QuadChar.ImageSize, context);
               if(stream == null)
                    return -1;
               
               try {
                    final byte[] sizeData = new byte[4];
                    // A single read is trusted to fill all four bytes; sizeData starts as zeros,
                    // so bytes that are not read stay 0.
                    stream.read(sizeData);
                    
                    // get width
                    int result = sizeData[0] << 8;
                    // Masking the low byte keeps a value such as 0xC8 from sign-extending and
                    // wiping the high byte.
                    result |= sizeData[1] & 0xff;
                    
                    return (short)result;
               } finally {
                    stream.close();
               }
          } catch(IOException e) {
               // unlikely
               throw new RuntimeException(e);
          }
     }
 
     @Override
     public short getHeight(final PluginContext context) {
          // Same decoding as getWidth, applied to bytes 2 and 3 of the ImageSize stream.
          try {
               final InputStream stream = getStreamForType(QuadChar.ImageSize, context);
               if(stream == null)
                    return -1;
               
               try {
                    final byte[] sizeData = new byte[4];
                    stream.read(sizeData);
                    
                    // first 2-byte value is width, second value is height
                    int result = sizeData[2] << 8;
                    result |= sizeData[3] & 0xff;
                    
                    return (short)result;
               } finally {
                    stream.close();
               }
          } catch(IOException e) {
               // unlikely
               throw new RuntimeException(e);
          }
     }
     
     @Override
     public boolean isReference() {
          return false;
     }

     @Override
     public InputStreamInfo getInputStreamInfo(final PluginContext context) {
          // Builds stream info from the best-ranked stream; only a FMBinaryInputStream reports a
          // size, a ZLIB stream wrapped in GZIP gives -1.
          final QuadChar qc = getBestQuadChar(context);
          final InputStream bestInputStream = getStreamForType(qc, context);
          final long streamSize;
          if(bestInputStream instanceof FMBinaryInputStream)
               streamSize = ((FMBinaryInputStream) bestInputStream).getSize();
          else
               streamSize = -1;
          
          String fileName = getFileName(context);
          final String mimeType = qc.getMimeType();
          if(fileName == null) {
               // Fallback name for when the MIME type cannot give an extension.
               fileName = "Untitled.jpg";
               try {
                    // use the subtype of the MIME type as the extension
                    fileName = "Untitled." + mimeType.substring(mimeType.indexOf('/') + 1);
                    log.log(Level.INFO, "Unknown filename, using " + fileName);
               } catch(Exception e) {
                    log.log(Level.WARNING, "Unable to assign name for file, using " + fileName);
               }
          }
          
          final InputStreamInfo inputStreamInfo = new InputStreamInfo(bestInputStream, fileName, streamSize, mimeType);
          // Marks the info as coming from data stored in the container rather than from a
          // referenced file.
          inputStreamInfo.setEmbeddedContainer(true);
          return inputStreamInfo;
     }

     @Override
     public void setSoundData(final byte[] data, final PluginContext context) {
          // Stored as a Sound stream, replacing any Sound stream already present.
          addDataStream(data, QuadChar.Sound, context);
     }
     
     /**
      * Buffers writes in 8 KiB and sends each full buffer to the parent as an append on a
      * container created in the constructor. Bytes reach the parent only on a flush, a full buffer
      * or a large write, and close must be called so the last bytes are sent and the parent is
      * told the container is finished.
      */
     public static final class FMBinaryOutputStream extends OutputStream {
          private final FMBinary fmBinary;
          private final PluginContext context;
          private final QuadChar dataType;
          private byte[] buf = new byte[8192];
          /**
           * Number of bytes waiting in buf; always between 0 and buf.length.
           */
          private int count;
          
          
         public FMBinary getFmBinary() {
            return fmBinary;
        }
          
          public FMBinaryOutputStream(final PluginContext context, final String fileName, @Nullable final String contentType) {
               this.context = context;
               // The container type comes from the content type or, failing that, the file name,
               // and is fixed for the whole upload.
               dataType = getQuadChar(fileName, contentType);
               
               // ask FileMaker to create the container and wrap the returned token
               fmBinary = context.callback(CodeToParent.createFmBinaryWithContext, out -> {
                   out.writeUTF16String(dataType.toString());
                   out.writeUTF16String(fileName);
               }, in -> {
                   long cToken = in.readLong();
                   return new FMBinary(cToken);
               });
          }
          
          private void flushBuffer() throws IOException {
               // Skips the callback when nothing is buffered, so flushing twice sends no empty
               // append.
               if(count > 0)
                    writeBytesToContainer(buf, 0, count);
               
               count = 0;
          }
          
          @Override
         public void write(int b) throws IOException {
               // Flushes only when the buffer is full, so a single byte never triggers a send by
               // itself.
               if(count >= buf.length)
                    flushBuffer();
               
               buf[count++] = (byte)b;
          }
          
          @Override
         public void write(@NotNull final byte[] b) throws IOException {
               // OutputStream's version hands the whole array to write(byte[], int, int), so it
               // goes through the buffering below.
               super.write(b);
          }
          
          @Override
         public synchronized void write(@NotNull byte[] b, int off, int len) throws IOException {
               // A write of 8192 bytes or more is sent straight through after flushing what is
               // buffered, which keeps the parent receiving bytes in order.
               if (len >= buf.length) {
                    /* If the request length exceeds the size of the output buffer,
                     * flush the output buffer and then write the data directly.
                     */
                    flushBuffer();
                    writeBytesToContainer(b, off, len);
                    return;
               }
               // Flushes first when the new bytes do not fit, so the copy below never overruns
               // buf; with 8000 bytes buffered a 500-byte write flushes, then buffers 500.
               if (len > buf.length - count) {
                    flushBuffer();
               }
               System.arraycopy(b, off, buf, count, len);
               count += len;
          }

        private void writeBytesToContainer(@NotNull byte[] b, final int off, final int len) throws IOException {
            // Each append sends the token, a length, then exactly len bytes from the caller's
            // array.
            context.callback(CodeToParent.appendFmBinaryWithContext, out -> {
                out.writeLong(fmBinary.cToken);
                out.writeInt(len);
                out.write(b, off, len);
            }, null);
        }
          
          @Override
          public void close() throws IOException {
               // Flushing must come before the close request, or the parent would finish the
               // container without the last buffered bytes.
               flush();
               context.callback(CodeToParent.closeFmBinaryWithContext, out -> out.writeLong(fmBinary.cToken), null);
          }
          
          @Override
          public void flush() throws IOException {
               flushBuffer();
          }
     }
     
     /**
      * Buffer size for FMBinaryInputStream, so each fetch from the parent asks for up to 64 KiB.
      */
     private static int DEFAULT_INPUT_BUFFER_SIZE = 65536;
     
     /**
      * Buffered wrapper around _FMBinaryInputStream that keeps it from making one callback per
      * small read.
      */
     private final class FMBinaryInputStream extends BufferedInputStream {

        public FMBinaryInputStream(final int streamIndex, final boolean expandWithZlib, final PluginContext context) {
            this(streamIndex, expandWithZlib, context, DEFAULT_INPUT_BUFFER_SIZE);
        }

        public FMBinaryInputStream(final int streamIndex, final boolean expandWithZlib, final PluginContext context, final int bufferSize) {
            super(new _FMBinaryInputStream(streamIndex, expandWithZlib, context), bufferSize);
        }
        public int getSize() {
            // in is the wrapped _FMBinaryInputStream passed to the superclass constructor, so this
            // cast always holds.
            return ((_FMBinaryInputStream) in).getSize();
        }
     }
     
     /**
      * Reads one stream of this container by index, tracking its own position and asking the
      * parent for each range; it ends when the position reaches the size the parent reported when
      * the stream was opened.
      */
     private final class _FMBinaryInputStream extends InputStream {
          private final int streamIndex;
          private final PluginContext context;
          private final int rawSize;
          private final byte[] oneByte = new byte[1];
          private final boolean expandWithZlib;
          
          /**
           * Create a Java stream object which encapsulates the FileMaker BinaryInputStream
           */
          private _FMBinaryInputStream(final int streamIndex, final boolean expandWithZlib, final PluginContext context) {
               super();
               this.streamIndex = streamIndex;
               this.context = context;
               this.expandWithZlib = expandWithZlib;
               // The size is fetched once here, so available and end of stream depend on this
               // value.
               rawSize = _getSize(cToken, streamIndex, context);
          }
          
          /**
           * Return size as reported by the FileMaker API.
           * Will return -1 if the stream will be expanded using the ZLIB inflater.
           */
          private int getSize() {
               if(expandWithZlib)
                    return -1;
               else
                    return rawSize;
          }
          
          @Override
          public int read() throws IOException {
               // Reuses a one-byte array so a single-byte read goes through the same path as the
               // array read.
               final int readResult = read(oneByte, 0, 1);
               
               if(readResult != 1)
                    // end of file or error of some kind
                    return readResult;
               else
                    return oneByte[0] & 0xff;
          }
          
          @Override
          public int read(@NotNull byte[] b) throws IOException {
               return read(b, 0, b.length);
          }
          
          @Override
          public int read(@NotNull byte[] b, final int off, int len) throws IOException {
               // Returns -1 once the position reaches the reported size, without a callback.
               final int available = available();
               if(available == 0)
                    return -1;
               
               // Clamps to what is left; with rawSize 100000 and position 65536 a 65536-byte
               // request fetches 34464 bytes.
               len = Math.min(len, available);
               
               _getData(cToken, streamIndex, streamPosition, off, len, b, context);
               // The position moves by the clamped length, so the next read continues where this
               // one ended.
               streamPosition += len;
               
               return len;
          }
          
          /**
           * Offset of the next byte to fetch from the parent stream; starts at 0 and only grows.
           */
          private int streamPosition = 0;

        @Override
        public synchronized void mark(int readlimit) {
        }

        @Override
        public synchronized void reset() throws IOException {
            throw new IOException("mark/reset not supported");
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int available() throws IOException {
            // Remaining bytes are the reported size minus the bytes already fetched.
            return rawSize - streamPosition;
        }
    }

    public static boolean canConvertTo(Class targetClass) {
        // Only FMBinary itself counts here; the registered converter also accepts
        // FMBinaryInterface and FileReference.
        return targetClass == FMBinary.class;
    }

    @Override
    public void writeToData(final PluginContext context, final FMData destination) {
        // Hands this container to FMData so the parent can store it as the destination value.
        destination.setFMBinary(this, context);
    }

    protected static void registerConverters() {
        FMType.addConverter(new FMBinaryConverter());
    }

    private static class FMBinaryConverter implements Converter {
        @Override
        public boolean canConvertTo(Class targetClass) {
            return FMBinary.class == targetClass || FMBinaryInterface.class == targetClass || FileReference.class
                    == targetClass;
        }

        /**
         * An empty value gives null. For FMBinary and FMBinaryInterface it takes the container
         * from the FMData; when that is missing or has no streams, and the target is
         * FMBinaryInterface or FileReference, a non-empty string value becomes a FileReference
         * instead.
         */
        @Override
        public Object convertData(final FMData param, final Class targetClass, final PluginContext context) {
            if (param.isEmpty(context))
                return null;

            FMBinaryInterface result = null;
            if (targetClass == FMBinary.class || targetClass == FMBinaryInterface.class)
                result = param.getFMBinary(context);

            try {
                if ((result == null || result.getStreamTypes(context).isEmpty()) && (targetClass == FMBinaryInterface.class || targetClass == FileReference.class)) {
                    String stringData = param.getStringData(context);
                    if (stringData != null && stringData.length() > 0)
                        result = new FileReference(stringData, context);
                }
            } catch (Exception e) {
                // An error building the reference is only logged, and whatever result held before
                // is returned, which may be null.
                log.log(Level.SEVERE, "Could not extract FileReference", e);
            }

            return result;
        }
    }

     @Override
    public String getFileName(PluginContext context) {
        // The parent returns the stored name; the text after the last colon is treated as a path
        // and only its final part is kept, so "file:/docs/report.pdf" gives "report.pdf".
        return context.callback(CodeToParent.getStreamFnam, out -> {
            out.writeLong(cToken);
        }, jackInputStream -> {
            String preprocessed = jackInputStream.readUTF16String();
            if(preprocessed == null)
                return null;
            int indexOfColon = preprocessed.lastIndexOf(':');
            return Paths.get(preprocessed.substring(indexOfColon + 1, preprocessed.length())).getFileName().toString();
        });
    }
     
     // decodes the file name from a stored FileName stream
     private String getFileNameFromBinary(InputStream in) throws IOException {
          final byte[] rawBytes = new byte[in.available()];
          if(rawBytes.length == 0)
               return null;
          in.read(rawBytes);
          
          final byte[] xorBytes = new byte[rawBytes.length];
          
          // undo the xor applied to the stored name
          for(int n = 0; n < rawBytes.length; n++) {
               xorBytes[n] = (byte) (rawBytes[n] ^ 0x5a);
               // A byte that decodes to -128 is taken as a path separator and turned into '/'.
               if(xorBytes[n] == -128) {
                    xorBytes[n] = '/';
               }
          }
          
          
          // Skips the four header bytes; the protocol length is read from the raw bytes because
          // the writer stores that length byte without xor.
          int startMark = 4;
          final int protocolLength = rawBytes[startMark];
          startMark += protocolLength + 1;
          // With a protocol length of 5 startMark becomes 4 + 5 + 1 = 10, the folder length byte,
          // and this step moves it to 11, the first folder byte.
          startMark++;
          
          // look for last / and expand the compressed string after it
          // there may be other slashes inside the file name
          // preceded by a 1-byte length
          int lastSlash = xorBytes.length;
          // Scans backward for the last '/' but stops at startMark, so a slash inside the protocol
          // is never picked.
          while(lastSlash >= startMark) {
               lastSlash--;
               if(xorBytes[lastSlash] == '/')
                    break;
          }
          
          try {
               lastSlash++;
               // Skips the slash and then the length byte that precedes the compressed file name,
               // leaving only the compressed bytes to copy.
               lastSlash++;
               final byte[] fileBytes = new byte[xorBytes.length - lastSlash];
               System.arraycopy(xorBytes, lastSlash, fileBytes, 0, fileBytes.length);
               final Expand expand = new Expand();
               return expand.expand(fileBytes);
          } catch(IllegalInputException e) {
               throw new RuntimeException(e);
          } catch(EndOfInputException e) {
               throw new RuntimeException(e);
          }
     }
     
     public void setFileName(String name, PluginContext context) {
          // Passes the token to addFnam, which stores the name with a "file:" prefix.
          _addfnamdata(cToken, name, context);
     }

     public void setFileName(File file, PluginContext context) {
         // A File is converted to the parent's path format before being stored as the name.
         _addfnamdata(cToken, file, context);
     }

     private void _addfnamdata(long ctoken, String name, PluginContext context) {
          addFnam(cToken, name, context);
     }

     private void _addfnamdata(long ctoken, File file, PluginContext context) {
          addFnam(cToken, file, context);
     }
     
    /**
     * Builds a name stream: four fixed header bytes, then the protocol length and plain bytes,
     * then each of folder and file as a one-byte length followed by compressed, xored bytes.
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each length is stored modulo
     * 256.
     */
    private void setFileNameForBinary(String protocol, String folder, String file, PluginContext context) {
          final Compress compressor = new Compress();
          final ByteArrayOutputStream out = new ByteArrayOutputStream();
          try {
               out.write(new byte[]{0, 0, 0, 1}); 
               out.write(protocol.length());
               out.write(protocol.getBytes());
               out.write(folder.length());
               out.write(xor(compressor.compress(folder)));
               out.write(file.length());
               out.write(xor(compressor.compress(file)));
               final byte[] filenameByteArray = out.toByteArray();
               addDataStream(filenameByteArray, QuadChar.FileName, context);
               out.close();
          } catch(Exception e) {
               throw new RuntimeException(e);
          }
     }
     
     // xors every byte except slashes, in place
     private byte[] xor(final byte[] bytes) {
          for(int n = 0; n < bytes.length; n++) {
               // Slash bytes are left as they are, so separators stay readable in the stored data.
               if(bytes[n] != '/')
                    bytes[n] ^= 0x5a;
          }
          
          return bytes;
     }

    @Override
    public void addDataStream(final byte[] data, final QuadChar type, final PluginContext context) {
        // Removes a stream of the same type first, so each type appears at most once in the
        // container.
        if (getStreamTypes(context).contains(type))
            _removeStream(cToken, type.toString(), context);
        _addStream(cToken, type.toString(), data.length, data, context);
        // The cached list no longer matches the parent's streams, so it is cleared and rebuilt on
        // the next getStreamTypes.
        streamTypes = null;
    }

    public void addFnam(long cToken, String fileName, PluginContext context) {
        context.callback(CodeToParent.addStreamFnam, out -> {
            out.writeLong(cToken);
            // A plain name is stored with a "file:" prefix; getFileName later keeps only what
            // follows the last colon.
            String fnam = "file:" + fileName;
            log.info("FNAM: " + fnam);
            out.writeUTF16String(fnam);
        }, null);
    }

    public void addFnam(long cToken, File file, PluginContext context) {
        context.callback(CodeToParent.addStreamFnam, out -> {
            out.writeLong(cToken);
            // Converts the File to the parent's path format, with the true flag passed to
            // convertToFileMaker, before sending it.
            String fnam = FMFileUtils.convertToFileMaker(file, true);
            log.info("FNAM: " + fnam);
            out.writeUTF16String(fnam);
        }, null);
    }

    public void addSize(long cToken, short width, short height, PluginContext context) {
        context.callback(CodeToParent.addStreamSize, out -> {
            out.writeLong(cToken);
            // Width is written before height, the order getWidth and getHeight read back as bytes
            // 0–1 and 2–3.
            out.writeShort(width);
            out.writeShort(height);
        }, null);
    }
}
