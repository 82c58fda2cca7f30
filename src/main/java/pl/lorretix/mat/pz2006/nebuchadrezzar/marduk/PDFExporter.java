package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Draws the map, grid, paths, marks, title and legend onto one landscape A4 PDF page.
 */
public class PDFExporter extends PrintableExporter {
    
    /** dokument pdf*/
    private Document doc;
    /** writer - obsluga zapisu*/
    private PdfWriter writer;
    /** tzw. content byte */
    private PdfContentByte cb;
    
    /** 
     * Konstruktor
     * 
     * @param hashMap mapa znakowa
     */
    public PDFExporter(HashMap hashMap){
        super(hashMap);
    }
    
    /** 
     * Implementacja metody abstrakcyjnej. Rysuje dane na arkuszu A4 w formacie pdf. 
     * Rysowane sa sciezki, dodatkowe punkty, wspolrzedne geograficzne, tytul i legenda.
     * Zwraca tablice bajtow jako eksportowany bufor.
     * 
     * @param pathList lista sciezek, kazda jako lista tablic wspolrzednych
     * @param specialPoints lista punktow specjalnych
     * @param borderValues zbior granic
     * @return dane eksportu
     */
    @Override
    public byte[] export(ArrayList pathList, ArrayList specialPoints, double[] borderValues)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pathes = pathList;
        special = specialPoints;
        borders = borderValues;
        // A failure stops drawing at that point, and export then returns null, which the caller
        // answers with its error. Closing is attempted separately so that a drawing failure does
        // not skip it.
        boolean drawn = false;
        try
        {
            if(borders == null) borders = findBorders();
            // Must run after borders are known and before any drawing, because drawing uses the
            // centers, multipliers and steps it sets.
            countMapParams();
            // Landscape A4 with 36-point margins.
            doc = new Document(PageSize.A4.rotate(),36,36,36,36);
            writer = PdfWriter.getInstance(doc, baos);
            doc.addAuthor("maps.example");
            doc.addCreator("maps.example");
            doc.addTitle("Nabuchodonozor - mapa");
            doc.open();
            // Map graphics go under the regular content, so the title and legend added through
            // doc.add stay above the map and above the white masking from clipMap.
            cb = writer.getDirectContentUnder();
            paintTitle();
            createLegend();
            paintLatLng();
            paintPathes();
            markSpecialPoints();
            clipMap();
            drawn = true;
        }
        catch(Exception exc)
        {
        }
        try
        {
            doc.close();
        }catch(Exception e){}
        if(writer != null) writer.close();
        return drawn ? baos.toByteArray() : null;
    }
    
    /**
     * Implementacja metody abstrakcyjnej, która rysuje na mapie kreski reprezentujace wspolrzedne. 
     * Wspolrzedne geograficzne sa podzielone na kreski co dany interwal.
     * Obok kresek umieszczony jest opis wspolrzednych geograficznych w postaci stopni, minut i sekund.
     */
    @Override
    protected void paintLatLng()
    {
        // Moves the origin to the map center. Until clipMap reverses this, positions are offsets
        // from latCenter and lngCenter, scaled by latMult and lngMult.
        cb.transform(AffineTransform.getTranslateInstance(xcenter, ycenter));
        
        try
        {
            BaseFont bf = BaseFont.createFont("Times-Roman", "Cp1252", false);
            cb.setFontAndSize(bf, 8);
        }
        catch(Exception e){}
        
        // borders holds [0] lowest latitude, [1] lowest longitude, [2] highest latitude and [3]
        // highest longitude. Lines fall on whole multiples of the step inside them, so 52.3..53.4
        // with step 0.5 gives 52.5 and 53.0.
        double start = Math.ceil(borders[0] / latStep) * latStep;
        double end = Math.floor(borders[2] / latStep) * latStep;
        double lat, lng;
        for(lat = start; lat <= end; lat += latStep)
        {
            lng = borders[1] - lngCenter;
            cb.moveTo((float)(lngMult * lng), (float)(latMult * (lat - latCenter)));
            lng = borders[3] - lngCenter;
            cb.lineTo((float)(lngMult * lng), (float)(latMult * (lat - latCenter)));
            cb.stroke();
        }
        cb.beginText();
        double degree, min, sec, msec;
        for(lat = start; lat <= end; lat += latStep)
        {
            lng = borders[1] - lngCenter;
            // Splits decimal degrees, rounded to whole thousandths of a second, into parts, so
            // 53.0125 gives 53°0'45.000".
            long t = Math.round(lat * 3600000);
            degree = t / 3600000;
            min = t / 60000 % 60;
            sec = t / 1000 % 60;
            msec = t % 1000;
            cb.showTextAligned(0,(String.valueOf((int)degree)+"\u00b0"+String.valueOf((int)min)+'\''+String.valueOf((int)sec)+"."+String.format("%03d", (int)msec)+'"'), (float)(lngMult * lng), (float)(latMult * (lat-latCenter)+2.0), 0);
        }
        cb.endText();
        
        start = Math.ceil(borders[1] / lngStep) * lngStep;
        end = Math.floor(borders[3] / lngStep) * lngStep;
        for(lng = start; lng <= end; lng += lngStep)
        {
            lat = borders[0] - latCenter;
            cb.moveTo((float)(lngMult * (lng - lngCenter)), (float)(latMult * lat));
            lat = borders[2] - latCenter;
            cb.lineTo((float)(lngMult * (lng - lngCenter)), (float)(latMult * lat));
            cb.stroke();
        }
        cb.beginText();
        for(lng = start; lng <= end; lng += lngStep)
        {
            lat = borders[0] - latCenter;
            long t = Math.round(lng * 3600000);
            degree = t / 3600000;
            min = t / 60000 % 60;
            sec = t / 1000 % 60;
            msec = t % 1000;
            // Longitude labels are rotated 90 degrees and placed 2 points left of their line.
            cb.showTextAligned(0, (String.valueOf((int)degree)+"\u00b0"+String.valueOf((int)min)+'\''+String.valueOf((int)sec)+"."+String.format("%03d", (int)msec)+'"'), (float)(lngMult * (lng - lngCenter)-2.0), (float)(latMult * lat), 90);
        }
        cb.endText();
    }
    
    /**
     * Implementacja metody abstrakcyjnej, która zaznacza sciezki na mapie. Poszczegolne
     * odcinki sa rysowane za pomoca linii o kolorze wyznaczonym przez kod nawierzchni
     * zapisany w czwartej wspolrzednej punktu.
     */
    @Override
    protected void paintPathes()
    {
        int n = pathes.size();
        cb.setLineWidth(2);
        for(int i = 0; i < n; i++)
        {
            ArrayList points = (ArrayList)pathes.get(i);
            cb.setLineJoin(1);
            // Each path starts in the color of code 0.
            int color[] = pavingColor(0);
            cb.setRGBColorStroke(color[0], color[1], color[2]);
            int m = points.size();
            for(int j = 0; j < m; j++)
            {
                double coords[] = (double[])points.get(j);
                double lat = coords[0] - latCenter;
                double lng = coords[1] - lngCenter;
                if(j == 0) cb.moveTo((float)(lngMult * lng), (float)(latMult * lat));
                else
                    cb.lineTo((float)(lngMult * lng), (float)(latMult * lat));
                // A code from 0 to threshold in coords[3] ends the current run, which is stroked
                // in its color. A new run starts at this point in the code's color. Other values
                // keep the color, and so does a null color.
                if(coords[3] >= 0.0 && coords[3] <= threshold)
                {
                    cb.stroke();
                    color = pavingColor((int)coords[3]);
                    if(color != null) cb.setRGBColorStroke(color[0], color[1], color[2]);
                    cb.moveTo((float)(lngMult * lng), (float)(latMult * lat));
                }
            }
            cb.stroke();
        }
    }
    
    /**
     * Implementacja metody abstrakcyjnej, która zaznacza na mapie znaki dodatkowe i punkty unikatowe.
     */
    @Override
    protected void markSpecialPoints()
    {
        int n = special.size();
        // White stroke with red fill gives showText labels a white outline.
        cb.setRGBColorStroke(255, 255, 255);
        cb.setRGBColorFill(255, 0, 0);
        cb.setLineWidth(1);
        
        try
        {
            BaseFont bf = BaseFont.createFont("Times-Bold", "Cp1252", false);
            cb.setFontAndSize(bf, 8);
        }
        catch(Exception e){}
        for(int i = 0; i < n; i++)
        {
            // Each entry holds Double latitude, Double longitude and a Double code. An entry whose
            // code equals described also holds a String name.
            Object[] obj = (Object[])special.get(i);
            float y = (float)((((Double)obj[0]).doubleValue() - latCenter) * latMult);
            float x = (float)((((Double)obj[1]).doubleValue() - lngCenter) * lngMult);
            int number = (int)(((Double)obj[2]).doubleValue());
            
            if(number == described)
            {//punkt scisle unikalny
                cb.rectangle(x - 2, y - 2, 4, 4);
                cb.fill();
                String name = (String)obj[3];
                showText(name, x, y);
            }
            else
            {//punkt ze slownika
                // Other codes take their name from map and draw images/mark<code>.png centered on
                // the point, resolved against the working directory. If the image fails, a red
                // square with the name is drawn instead.
                String name = (String)map.get(number);
                
                String fname = "images/mark" + number + ".png";
                try
                {
                    byte[] bytes = getImageByte(fname);
                    
                    int[] size = getImageSize(fname);
                    // Three components of 8 bits each match the raw RGB layout from getImageByte.
                    Image img = Image.getInstance(size[0], size[1], 3, 8, bytes);
                    cb.addImage(img, size[0], 0, 0, size[1], x-size[0]/2, y-size[1]/2);
                }
                catch(Exception e)
                {
                    cb.rectangle(x - 2, y - 2, 4, 4);
                    cb.fill();
                    showText(name, x, y);
                }
            }
        }
        cb.stroke();
    }
    
    /**
     * Implementacja metody abstrakcyjnej, która wstawia tytul i logo na mape.
     */
    @Override
    protected void paintTitle()
    {
        Font font = FontFactory.getFont("Times-Roman", 24f, Font.NORMAL, Color.BLACK);
        Paragraph p = new Paragraph();
        
        byte[] bytes = getImageByte(logo);
        int[] size = getImageSize(logo);
        
        Image img = null;
        Chunk chimg = null;
        try
        {
            img = Image.getInstance(size[0], size[1], 3, 8, bytes);
            // The logo is shifted by 8 - height/2 points, using integer halving, so it sits beside
            // the 24-point text.
            chimg = new Chunk(img, -10, 8 - size[1]/2);
        } catch(BadElementException e){}
          catch(NullPointerException npe){}
        
        Chunk chtext = new Chunk("Nabuchodonozor", font);
        p.add(chimg);
        p.add(chtext);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        try
        {
            doc.add(p);
        } catch(DocumentException e){} 
    }
    
    /**
     * Implementacja metody abstrakcyjnej, która ma na celu wyswietlenia
     * legendy znakow specjalnych, znakow dodatkowych oraz uzytych kolorow sciezek.
     */
    @Override
    protected void createLegend()
    {
        PdfPTable table = new PdfPTable(2);
        Font font = new Font(Font.TIMES_ROMAN,10,Font.NORMAL,Color.BLACK);
        table.getDefaultCell().setBorderColor(Color.WHITE);
        //ZNAKI SPECJALNE
        PdfPCell cell = createCell("Oznaczenia punktow:", font);
        cell.setColspan(2);
        cell.setPaddingTop(30f);
        cell.setPaddingBottom(10f);
        table.addCell(cell);
        
        // Codes above threshold and below maxMark are marks, while 0..threshold are path colors.
        // If a mark's image fails, its whole row is skipped so the cells stay paired.
        for(int i = threshold+1; i < maxMark; i++)
        {
            String s;
            if((s = (String)map.get(i)) != null)
            {
                String fname = "images/mark" + i + ".png";
                byte[] bytes = getImageByte(fname);
                    
                int[] size = getImageSize(fname);
                try
                {
                    Image img = Image.getInstance(size[0], size[1], 3, 8, bytes);
                    table.addCell(img);
                    table.addCell(createCell(s, font));
                } 
                catch(Exception e){}
            }
        }
        
        //KOLORY LINII
        cell = createCell("Kolory linii:",font);
        cell.setColspan(2);
        cell.setPaddingTop(10f);
        cell.setPaddingBottom(10f);
        table.addCell(cell);
        for(int i = 0; i <= threshold; i++)
        {
            String s;
            if((s=(String)map.get(i))!=null)
            {
                int color[] = pavingColor(i);
                // The white text is invisible. Its dots only give the chunk width, so the
                // underline forms the color swatch: 0.3*12 = 3.6 points thick at 0.4*12 = 4.8
                // points.
                Chunk c=new Chunk(".    .",new Font(Font.TIMES_ROMAN,12.0F,Font.NORMAL,Color.WHITE));
                c.setUnderline(new Color(color[0],color[1],color[2]),0.0F,0.3F,0.0F,0.4F,PdfContentByte.LINE_CAP_ROUND);
                Paragraph p=new Paragraph(c);
                cell=new PdfPCell(p);
                cell.setBorderColor(Color.WHITE);
                table.addCell(cell);
                table.addCell(createCell(s,font));
            }
        }
        
        try
        {
            // Column widths are locked at 30 and 90 points, and the table is right-aligned.
            table.setTotalWidth(new float[]{30f,90f});
        }catch(DocumentException e){}
        table.setLockedWidth(true);
        table.setHorizontalAlignment(Element.ALIGN_RIGHT);
        try
        {
            doc.add(table);
        } catch(DocumentException e){}
    }
    
    /**
     * Zamalowuje na bialo obszar strony poza granicami mapy.
     */
    private void clipMap()
    {
        Rectangle rect = doc.getPageSize();
        // Returns to page coordinates. The four white rectangles cover everything outside the map
        // borders, hiding grid lines and paths that run past them, so this must run after all map
        // drawing.
        cb.transform(AffineTransform.getTranslateInstance(-xcenter, -ycenter));
        cb.setRGBColorFill(255, 255, 255);
        cb.rectangle(0, 0, rect.right(), (float)(latMult * (borders[0] - latCenter)) + ycenter);
        cb.rectangle(0, (float)(latMult * (borders[2] - latCenter)) + ycenter, rect.right(), rect.top() - ycenter + (float) (latMult * (borders[2] - latCenter)));
        cb.rectangle(0, 0, xcenter + (float) (lngMult * (borders[1] - lngCenter)), rect.top());
        cb.rectangle(xcenter + (float) (lngMult * (borders[3] - lngCenter)), 0, rect.right(), rect.top());
        cb.fill();
    }
    
    /**
     * Metoda tworzaca komorki o podanej czcionce.
     * 
     * @param s tekst komorki
     * @param font czcionka komorki
     * @return tworzona komorka
     */
    private PdfPCell createCell(String s, Font font){
        
        PdfPCell cell = new PdfPCell(new Paragraph(new Chunk(s,font)));
        cell.setBorderColor(Color.WHITE);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
        
    }
    
    
    /**
     * Umieszczenie tekstu na PdfContentByte, aby mozna bylo na niego nalozyc kolor.
     * 
     * @param text tekst do wyświetlenia
     * @param x pozycja x
     * @param y pozycja y
     */
    private void showText(String text, float x, float y)
    {
        // A mark with no title, or whose kind has no name, is drawn without text.
        if(text == null) return;
        cb.beginText();
        cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_STROKE);
        // Draws an outline in the stroke color with the fill on top, 5 points above the point,
        // which clears the 4-point square.
        cb.showTextAligned(Element.ALIGN_CENTER, text, x, y + 5f, 0f);
        cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL);
        cb.showTextAligned(Element.ALIGN_CENTER, text, x, y + 5f, 0f);
        cb.endText();
    }
    
    /**
     * Wczytuje obrazek z pliku i zwraca jego piksele jako kolejne bajty RGB.
     */
    private byte[] getImageByte(String name){
        
        BufferedImage bimg = null;
        byte[] bytes;
        
        try
        {
            bimg = ImageIO.read(new File(name));
            
            int w = bimg.getWidth();
            int size = w * bimg.getHeight();
            bytes = new byte[3*size];
        
            for(int i = 0; i < size; i++)
            {
            
                Color c = new Color(bimg.getRGB(i%w, i/w));
                bytes[3*i] = (byte)c.getRed();
                bytes[3*i+1] = (byte)c.getGreen();
                bytes[3*i+2] = (byte)c.getBlue();
            
            }
            return bytes;
        }
        catch(IOException e)
        {
            return null;
        }
        
    }
        
    
    
    
}
