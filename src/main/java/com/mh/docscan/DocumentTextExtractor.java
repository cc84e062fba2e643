package com.mh.docscan;

import com.github.mertakdut.BookSection;
import com.github.mertakdut.Reader;
import com.rtfparserkit.converter.text.StringTextConverter;
import com.rtfparserkit.parser.RtfStreamSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.poi.hslf.usermodel.HSLFNotes;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public final class DocumentTextExtractor {

    private static String[] extensions = { ".pdf", // pdfbox
                                           ".docx",// poi
                                           ".xlsx",// poi
                                           ".pptx",// poi
                                           ".txt", // ascii
                                           ".doc", // poi
                                           ".xls", // poi
                                           ".ppt", // poi
                                           ".epub",// epubparser
                                           ".rtf", // rtf-parser-kit
                              };

    public static boolean isSupported(String path) {
        for (String e : extensions) {
            String testPath = path.toLowerCase();
            if (testPath.endsWith(e))
                return true;
        }
        return false;
    }

    public static String extractText(String path, String pdfLang) {
        String result = "";
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".pdf"))
            result = extractPdf(path, pdfLang);
        else if (lowerPath.endsWith(".docx"))
            result = extractDocx(path);
        else if (lowerPath.endsWith(".doc"))
            result = extractDoc(path);
        else if (lowerPath.endsWith(".xlsx"))
            result = extractXlsx(path);
        else if (lowerPath.endsWith(".xls"))
            result = extractXls(path);
        else if (lowerPath.endsWith(".pptx"))
            result = extractPptx(path);
        else if (lowerPath.endsWith(".ppt"))
            result = extractPpt(path);
        else if (lowerPath.endsWith(".txt"))
            result = extractTxt(path);
        else if (lowerPath.endsWith(".epub"))
            result = extractEpub(path);
        else if (lowerPath.endsWith(".rtf"))
            result = extractRtf(path);
        return result;
    }

    private static String extractPdf(String path, String pdfLang) {
        String result = "";
        String ocrText = "";
        File file = new File(path);
        if (!path.toLowerCase().endsWith(".pdf"))
            return result;
        if (pdfLang.isEmpty())
            pdfLang = "eng"; // default
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            PDDocument document = Loader.loadPDF(file);
            result = stripper.getText(document);
            if (result != null)
                result = result.replace("\u0000", "");
            if (result != null) {
                result = result.replaceAll("\\.+", "."); // collapse runs of dots into one
            }
            if (result.length()<document.getNumberOfPages()*20) {
                // too little embedded text: render the pages and run OCR on them
                File tmpDir = new File("tmp");
                tmpDir.mkdir();
                File[] files = tmpDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                for (int page = 0; page < document.getNumberOfPages(); ++page) {
                    BufferedImage image = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);
                    String imgFile = String.format("tmp/pdf-%d.%s", page + 1, "jpg");
                    String txtFile = String.format("tmp/pdf-%d", page + 1);
                    ImageIOUtil.writeImage(image, imgFile, 300); //dpi
                    // use tesseract ...
                    Process p = Runtime.getRuntime().exec(new String[] { "tesseract", "-l", pdfLang, imgFile, txtFile });
                    try {
                        p.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String contents = new String(Files.readAllBytes(Paths.get(txtFile + ".txt")));
                    ocrText += contents + "\n";
                    new File(imgFile).delete();
                    new File(txtFile+".txt").delete();
                }
                document.close();
            }
            document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.length()>ocrText.length()?result:ocrText; // take big one
    }

    private static String extractDocx(String path) {
        String result = "";
        try {
            XWPFDocument document = new XWPFDocument(new FileInputStream(path));
            XWPFWordExtractor extractor = new XWPFWordExtractor(document);
            result = extractor.getText();
            extractor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String extractDoc(String path) {
        String result = "";
        try {
            File doc = new File(path);
            FileInputStream srcStream = new FileInputStream(doc);
            HWPFDocument hwpfDocument = new HWPFDocument(srcStream);
            result = hwpfDocument.getText().toString();
            hwpfDocument.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String extractXlsx(String path) {
        String result = "";
        try {
            OPCPackage documentPackage = OPCPackage.open(path);
            XSSFExcelExtractor extractor = new XSSFExcelExtractor(documentPackage);
            result = extractor.getText();
            extractor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static String extractXls(String path) {
        String result = "";
        try {
            FileInputStream excelFile = new FileInputStream(path);
            HSSFWorkbook workbook = new HSSFWorkbook(new POIFSFileSystem(excelFile));
            ExcelExtractor excelExtractor = new ExcelExtractor(workbook);
            result = excelExtractor.getText();
            excelExtractor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static String extractPptx(String path) {
        StringBuilder builder = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(path);
            XMLSlideShow xmlSlideShow = new XMLSlideShow(inputStream);
            POIXMLProperties.CoreProperties coreProperties = xmlSlideShow.getProperties().getCoreProperties();
            builder.append(coreProperties.getTitle());
            List<XSLFSlide> slides = xmlSlideShow.getSlides();
            for (XSLFSlide slide : slides) {
                List<XSLFShape> shapes = slide.getShapes();
                for (XSLFShape shape : shapes) {
                    if (shape instanceof XSLFTextShape) {
                        XSLFTextShape textShape = (XSLFTextShape) shape;
                        builder.append(textShape.getText());
                    }
                }
                XSLFNotes notes = slide.getNotes();
                if (notes != null) {
                    for (XSLFShape shape: notes) {
                        if (shape instanceof XSLFTextShape) {
                            XSLFTextShape textShape = (XSLFTextShape)shape;
                            List<XSLFTextParagraph> paragraphs = textShape.getTextParagraphs();
                            for (XSLFTextParagraph paragraph : paragraphs) {
                                builder.append(paragraph.getText());
                            }
                        }
                    }
                }
            }
            xmlSlideShow.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static String extractPpt(String path) {
        StringBuilder builder = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(path);
            HSLFSlideShow hslfSlideShow = new HSLFSlideShow(inputStream);
            List<HSLFSlide> slides = hslfSlideShow.getSlides();
            for (HSLFSlide slide : slides) {
                builder.append(slide.getTextParagraphs().toString());
                HSLFNotes notes = slide.getNotes();
                if (notes != null) {
                    List<List<HSLFTextParagraph>> textParagraphs = notes.getTextParagraphs();
                    for (List<HSLFTextParagraph> pp : textParagraphs) {
                        for (HSLFTextParagraph p : pp) {
                            builder.append(p.toString());
                        }
                    }
                }
            }
            hslfSlideShow.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static String extractTxt(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        String result = "";
        try {
            Scanner scanner = new Scanner(new File(path));
            while (scanner.hasNextLine()) {
                stringBuilder.append(scanner.nextLine());
                stringBuilder.append('\n');
                result = stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String extractEpub(String path) {
        String res = "";
        Reader epubReader = new Reader();
        epubReader.setMaxContentPerSection(1000);
        epubReader.setIsIncludingTextContent(true);
        BookSection bookSection = null;
        int sIndex = 0;
        try {
            epubReader.setFullContent(path);
            do {
                bookSection = epubReader.readSection(sIndex++);
                res += bookSection.getSectionTextContent();
                res += " ";
            } while(true);
        } catch (Exception exception) {
            // reading past the last section ends the loop
        }
        return res;
    }

    private static String extractRtf(String path) {
        String res = "";
        try {
            FileInputStream rtfFile = new FileInputStream(path);
            StringTextConverter converter = new StringTextConverter();
            converter.convert(new RtfStreamSource(rtfFile));
            res = converter.getText();
        } catch (Exception exception) {
            // unreadable RTF yields empty text
        }
        return res;
    }
}
