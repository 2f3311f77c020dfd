package de.zalronix.mediatrix.modules.tools.sff;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a BufferedImage as an SFF fax file. The image is scaled to fit the
 * writable page width and split into as many pages as needed.
 */
public class SFFCreator {
    public static final int PAGEPIXElWIDTH = 1728;
    public static final int PAGEPIXELHEIGHT = 2256;
    /** left border in pixel
    */
    public static final int PAGEBORDERLEFT = 150;
    private int version=1;
  private int userInfo=0;
  /**
   * Offset of the first page header, equal to the 20-byte file header: 4 magic bytes, four shorts
   * and two ints.
   */
  private int firstPageHeader=0x14;
  /**
   * pageCount, lastPageHeader and offDocEnd are written as 0; no code in this class changes them.
   */
  private int pageCount=0;
  private int lastPageHeader=0;
  private int offDocEnd=0;
  /**
   * Counts the page header bytes after the signature and this length byte: 1+1+1+1+2+2+4+4 = 16.
   */
  private int pageHeaderLen=0x10;
  private int resVert=0x01; // 0 standard resolution, 1 fine resolution
    //each line written once, twice
  private int coding=0x00; // 0=MH 1=MR 2=MMR
  private int width=0;
  private int height=0;
  private int resHorz=0;
  private int lineLen=0;
  private int offPreviousPage=0;
  private int offNextPage=0;
  private int pageSignature=0xFE;
  private LittleEndianOut output;

  public SFFCreator (File out) throws IOException {
      super();
      setOutputFile(out);
  }

  public SFFCreator () throws IOException {
      super();
  }
  public void setOutputFile(File out) throws IOException {
      output = new LittleEndianOut (new FileOutputStream(out));
  }
  public void writeToFile(BufferedImage bimage) throws IOException{
      write (bimage);
  }
  private void write (BufferedImage img) throws IOException {
      int i;
      // Order matters: file header, then each page header with its data, then the footer.
      writeFileHeader();
      BufferedImage[] pages = prepareImage(img);
      Log.message("Found pages "+pages.length);
      for (i=0;i<pages.length;i++) {
          Log.message("Writing "+i);
          writePage(pages[i]);
      }
      writeFileFooter();
  }
  /**
   * Turns the input into 1728-wide gray pages of 2256 rows each: binarized, shifted right by the
   * 150-pixel border, and scaled down (never up) to the 1578 writable pixels.
   */
  private BufferedImage[] prepareImage(BufferedImage bimage) {
        switch (bimage.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY : {
                Log.message("TYPE_BYTE_GRAY");
                bimage = DitherUtil.filter(bimage);
                break;
            }
            case BufferedImage.TYPE_BYTE_BINARY: {
                //ok...do nothing
                Log.message("TYPE_BYTE_BINARY");
                break;
            }
            default : {
                Log.message("OTHER");
                //write all others as gray
                bimage = GrayScaler.filter(bimage);
                bimage = DitherUtil.filter(bimage);
                break;
            }
        }
        // Canvas height is the unscaled source height, so after downscaling the lower part stays
        // white.
        BufferedImage image = new BufferedImage(PAGEPIXElWIDTH,bimage.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        AffineTransform t = new AffineTransform();
        g.setPaint(Color.white);
        g.fill(new Rectangle(0,0,image.getWidth(),image.getHeight()));
        /** writable width in pixel (1728-150=1578) */
        double sf =1;
        int writeable = PAGEPIXElWIDTH - PAGEBORDERLEFT;
        if (writeable<bimage.getWidth()) {
            /** create a scaling factor for the pixels to match to the given width */
            sf = (double)writeable/(double)bimage.getWidth();
            t.scale(sf,sf);
        }
        // Moves the origin to x=150 and clips drawing to the writable width.
        Graphics2D tempg = (Graphics2D)g.create(PAGEBORDERLEFT,0,writeable,image.getHeight());
        tempg.drawRenderedImage(bimage,t);
        /** calculate how many pages we need */
        int pagecount = 1 + (bimage.getHeight() - 1)/PAGEPIXELHEIGHT;
        BufferedImage[] pages = new BufferedImage[pagecount];
        for (int i=0;i<pages.length;i++) {
            pages[i] = new BufferedImage(PAGEPIXElWIDTH,PAGEPIXELHEIGHT,BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D tg = pages[i].createGraphics();
            // Rows left for this page. The last page gets the remainder (3000 - 2256 = 744 rows),
            // and the rest of it stays white.
            int height = bimage.getHeight() - (PAGEPIXELHEIGHT * i);
            if (height > PAGEPIXELHEIGHT) height = PAGEPIXELHEIGHT;
            tg.setPaint(Color.white);
            tg.fill(new Rectangle(0,0,pages[i].getWidth(),pages[i].getHeight()));
            BufferedImage bi = image.getSubimage(0,PAGEPIXELHEIGHT*i,image.getWidth(),height);
            tg.drawImage(bi, 0,0,bi.getWidth(),bi.getHeight(),null);
        }
        return pages;
  }
 private void writeFileHeader () throws IOException {
      output.write('S');
      output.write('f');
      output.write('f');
      output.write('f');
      output.writeShort(version);
      output.writeShort(userInfo);
      output.writeShort(pageCount);
      output.writeShort(firstPageHeader);
      output.writeInt(lastPageHeader);
      output.writeInt(offDocEnd);
  }

  private void writePage(BufferedImage image) throws IOException {
      try {
          writePageHeader(image);
          Raster r = image.getRaster();
          // The cast holds because every page is built as TYPE_BYTE_GRAY, one byte per pixel.
          DataBufferByte db = (DataBufferByte) r.getDataBuffer();
          byte[] data = db.getData();
          int width = image.getWidth();
          SFFOutputStream sffout = new SFFOutputStream(output, width);
          //standard resolution writes only every second line
          int resolution = resVert==0 ? 2 : 1;
          if (resolution == 1) {
              sffout.write(data);
          }
          else {
              // height is the field set by writePageHeader above, so the header has to be written
              // first.
              for (int y=0;y<height;y+=resolution) {
                  sffout.write(data, y*width, width);
              }
          }
      }
      catch(Exception e) {
          throw new IOException(getClass().getName() + ".writeToSequence:\n    Couldn't write data to SFF File.\n    " + e.getMessage());
      }
  }

  /**
   * A page signature followed by length 0 ends the document.
   */
  private void writeFileFooter() throws IOException {
      output.write(pageSignature);
      output.write(0);
  }

  /**
   * Width and height are also kept in fields, which writePage reads.
   */
  private void writePageHeader (RenderedImage image) throws IOException {
      output.write(pageSignature);
      output.write(pageHeaderLen);
      output.write(resVert);
      output.write(resHorz);
      output.write(coding);
      output.write(0);
      width=image.getWidth();
      height=image.getHeight();
      output.writeShort(width);
      output.writeShort(height);
      output.writeInt(offPreviousPage);
      output.writeInt(offNextPage);
  }
  /**
   * this creates a sff from a string.
   * @param output the SFF File to write
   * @param text String the text for the Fax
   * @throws IOException could not write File
   */
  public void createSFFFromText(File output, String text) throws IOException {
      /** Create a Renderer with the Information of the Text to Ouput.
       * The SFFTextRenderer is a JFrame that is hidden again right after layout.
       */
      SFFTextRenderer renderer = new SFFTextRenderer(text);
      /**
       * pack the Renderer. This will cause the width and height for this Image
       * to be calculated.
       */
      renderer.pack();
      Log.message("Needed Width "+renderer.getNeededSize().getWidth());
      Log.message("Needed Height "+renderer.getNeededSize().getHeight());
      /** create the Bitmap. Note: the created Bitmap may contain more than one page
       * so the text fits into it.
       */
      BufferedImage testgif =
          new BufferedImage((int)renderer.getNeededSize().getWidth(),(int)renderer.getNeededSize().getHeight(),BufferedImage.TYPE_BYTE_BINARY);
      /**
       * Render the page.
       */
       Graphics2D tg = testgif.createGraphics();
       tg.setPaint(Color.white);
       tg.fill(new Rectangle(0,0,testgif.getWidth(),testgif.getHeight()));
       renderer.render(tg);
       /** write the BufferedImage to the file in the SFFCreator
        */
       SFFCreator encoder = new SFFCreator(output);
       // The image is TYPE_BYTE_BINARY, so prepareImage skips the gray and threshold steps.
       try {
           encoder.writeToFile(testgif);
       } finally {
           try {
               encoder.output.close();
           } finally {
               renderer.dispose();
           }
       }
  }

    public static void main(String[] args) throws IOException {
        File f = new File(args[0]);
        DataInputStream in = new DataInputStream (new FileInputStream(f));
        byte[] data = new byte[(int)f.length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // Decoded with the platform default charset.
        String text = new String (data);
        SFFCreator c = new SFFCreator();
        c.createSFFFromText(new File(args[1]),text);
    }
}
