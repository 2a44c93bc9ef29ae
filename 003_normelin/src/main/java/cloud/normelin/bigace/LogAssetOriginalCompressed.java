/*
 * Holds a local media file with its client URL and the file's modification time, taken at
 * construction, and can produce cached smaller JPEG copies next to the original. getScaleDownImage
 * computes a fit-inside scale and derives a sibling file name and URL. It reuses an existing copy
 * whose timestamp matches, or else renders and writes a new one, then returns a new instance for
 * the copy, memoised per scale. The constructor forces the image flag off, so image and size begin
 * null and scaling returns null until they are set.
 */
package cloud.normelin.bigace;

import com.galvedor.ILog;
import com.galvedor.Size;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

class LogAssetOriginalCompressed
{
    private static final float JPEG_QUALITY = 0.8F;

    private final File file;
    private final String url;

    private Size size;
    private long lastModified;
    private BufferedImage image;
    /**
     * Scaled copies keyed by scale factor, created lazily and guarded by the synchronized
     * getScaleDownImage.
     */
    private HashMap<Double,LogAssetOriginalCompressed> scaledImages;

    LogAssetOriginalCompressed( File file, String url, boolean isImage )
    {
        this.file = file;
        this.url = url;
        // Captured once, then used for equality and as the timestamp stamped onto scaled copies.
        this.lastModified = file.lastModified();
        // image loading is switched off
        isImage = false;
        if( isImage )
        {
            try
            {
                image = ImageIO.read( file );
                if( image == null ) throw new IOException( "error loading image data" );
                size = new Size( image.getWidth(), image.getHeight() );
            }
            catch( IOException e )
            {
                ILog.WARNING( getClass(), "Failed to load image data, file: \"{}\"", new Object[]{ file, e } );
            }
        }
    }

    public File getFile()
    {
        return file;
    }

    public Size getSize()
    {
        return size;
    }

    public synchronized LogAssetOriginalCompressed getScaleDownImage( int maxWidth, int maxHeight )
    {
        if( size == null || image == null ) return null;
        int originalWidth = size.width;
        int originalHeight = size.height;
        // Fit-inside factor: for example, 2000x1000 into 800x600 gives min(0.4, 0.6) = 0.4, so the
        // copy is 800x400. A factor of 1.0 or more means no downscaling is needed, and null is
        // returned.
        double scale = Math.min( (double) maxWidth / (double) originalWidth, (double) maxHeight / (double) originalHeight );
        if( scale >= 1.0 ) return null;
        if( scaledImages == null ) scaledImages = new HashMap<>();
        // Different maximum sizes that yield the same factor share one cached result.
        LogAssetOriginalCompressed la = scaledImages.get( scale );
        if( la != null ) return la;
        int newWidth = (int) Math.round( (double) originalWidth * scale );
        int newHeight = (int) Math.round( (double) originalHeight * scale );
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf( '.' );
        // The file name must contain a dot, because a lastIndexOf result of -1 makes substring
        // throw. At 0.4, photo.png becomes photo-800x400.jpg, and the URL keeps everything up to
        // its last slash, so /a/photo.png maps to /a/photo-800x400.jpg.
        String fnScaled = fileName.substring( 0, dotIndex ) + "-" + newWidth + "x" + newHeight + ".jpg";
        String urlScaled = url.substring( 0, url.lastIndexOf( '/' ) + 1 ) + fnScaled;
        File fileScaled = new File( file.getParentFile(), fnScaled );
        // An existing copy is reused only when its modification time equals the original's and it
        // holds at least 100 bytes, so editing the original forces a rebuild.
        if( !fileScaled.isFile() || fileScaled.lastModified() != lastModified || fileScaled.length() < 100 )
        {
            // RGB without alpha, as JPEG expects; transparent source pixels end up over the black
            // initial background.
            BufferedImage scaled = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_INT_RGB );
            Graphics2D g2d = scaled.createGraphics();
            g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2d.drawImage( image, 0, 0, newWidth, newHeight, null );
            g2d.dispose();
            try
            {
                saveAsJPEG( fileScaled );
                BasicFileAttributeView attributes = Files.getFileAttributeView( fileScaled.toPath(), BasicFileAttributeView.class );
                FileTime fileTime = FileTime.fromMillis( lastModified );
                // Stamps the copy with the original's time so that the check above accepts it on
                // later calls.
                attributes.setTimes( fileTime, fileTime, fileTime );
            }
            catch( Throwable e )
            {
                // Deletes a partially written file so it is not reused, then logs the error and
                // returns null.
                fileScaled.delete();
                ILog.SEVERE( getClass(), "Failed to save scaled image to file: \"{}\"", new Object[]{ fileScaled, e } );
                return null;
            }
        }
        la = new LogAssetOriginalCompressed( fileScaled, urlScaled, false );
        // Set directly because the copy is constructed with image loading off.
        la.size = new Size( newWidth, newHeight );
        scaledImages.put( scale, la );
        return la;
    }

    private void saveAsJPEG( File outputFile ) throws IOException
    {
        // Encodes the image field with explicit compression at quality 0.8; the writer is disposed
        // even when writing fails.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName( "jpg" );
        if( !writers.hasNext() ) throw new IOException( "No JPEG writers found" );
        ImageWriter writer = writers.next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        writeParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
        writeParam.setCompressionQuality( JPEG_QUALITY );
        try( ImageOutputStream ios = ImageIO.createImageOutputStream( outputFile ) )
        {
            writer.setOutput( ios );
            writer.write( null, new IIOImage( image, null, null ), writeParam );
        }
        finally
        {
            writer.dispose();
        }
    }

    @Override
    public String toString()
    {
        return "LogAssetOriginalCompressed[file=" + file + ",url=" + url + ",lastModified=" + lastModified + ",imageSize=" + size + "]";
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( file, url, lastModified );
    }

    public String getClientURL()
    {
        return url;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj ) return true;
        if( obj instanceof LogAssetOriginalCompressed la ) return ( url.equals( la.url ) && lastModified == la.lastModified && file.equals( la.file ) );
        else return false;
    }
}
