/*
 * Holds the file picker's view and sort preferences, its last visited path and a list of file
 * paths, and converts them to and from a small XML string. toXml writes one child element per
 * field under FileSettingsInfo, and loadFromXml reads the same element names back through
 * XmlParser, so the two methods must keep their tag names in step. Booleans are written as true or
 * false and enum fields by their constant names, which is what getBoolean and valueOf expect when
 * reading them back.
 */
package com.pelvino.triton.filepicker;

import android.text.TextUtils;

import com.pelvino.triton.filepicker.xml.XmlParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileSettings {
    private String lastPath;
    private FileComparator.SortMode sortType; // sorttype
    private boolean sortAscending;// sortAscen
    private boolean hidden; // hidden
    private boolean render; // render
    private boolean color; // color
    private FilePickerDialog.ViewMode viewType; // viewtype
    private ArrayList<String> filePaths;
    private static final String TAG = "o";
    public FileSettings() {
        // Starts empty so a fresh instance can load or serialize without first being given paths.
        filePaths = new ArrayList();
    }
    public void setSortType(FileComparator.SortMode sortType){
        this.sortType = sortType;
    }

    public void setViewType(FilePickerDialog.ViewMode viewType){
        this.viewType = viewType;
    }

    public void setLastPath(String lastPath){
        this.lastPath = lastPath;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here and in toXml.
     */
    public void setFilePaths(ArrayList<String> f_paths){
        filePaths = f_paths;
    }

    public void setHidden(boolean hidden){
        this.hidden = hidden;
    }

    public boolean isSortAscending(){
        return sortAscending;
    }

    public String getLastPath(){
        return lastPath;
    }

    public void setRender(boolean render){
        this.render = render;
    }

    /**
     * Returns false for null or empty input, for text that fails to parse, and whenever a step
     * throws. Fields read before a throw keep their new values.
     */
    public boolean loadFromXml(String xml) {
        boolean success = false;
        try {
            if(TextUtils.isEmpty(xml)) return  false;

            XmlParser xmlParser = new XmlParser("FileSettingsInfo");
            Document document = xmlParser.parseXml(xml);

            if(document != null) {
                Element root = document.getDocumentElement();

                if(root != null) {
                    NodeList rootChildren = root.getChildNodes();
                    Node node;
                    String nodeName;

                    // Children are handled in document order and unknown element names are
                    // ignored, so extra or missing tags leave the matching fields as they were.
                    for(int i = 0; i < rootChildren.getLength(); ++i) {
                        node = rootChildren.item(i);
                        nodeName = node.getNodeName();

                        if(nodeName.equals("filePaths")){
                            NodeList list = node.getChildNodes();
                            Node n;

                            for (int l = 0; l < list.getLength(); l++){
                                n = list.item(l);

                                if(n.getNodeName().equals("filepath"))
                                    filePaths.add(xmlParser.getNodeText(n));
                            }
                        }
                        else if(nodeName.equals("lastPath"))this.lastPath = xmlParser.getNodeText(node);
                        else if(nodeName.equals("hidden")){this.hidden = xmlParser.getBoolean(node);}
                        else if(nodeName.equals("render")){this.render = xmlParser.getBoolean(node);}
                        else if(nodeName.equals("color")){this.color = xmlParser.getBoolean(node);}
                        else if(nodeName.equals("viewtype")){
                            // valueOf throws for any name that is not a constant, including the
                            // empty text of an empty element, and the load then ends with false.
                            this.viewType = FilePickerDialog.ViewMode.valueOf(xmlParser.getNodeText(node));
                        }
                        else if(nodeName.equals("sorttype")){
                            sortType = FileComparator.SortMode.valueOf(xmlParser.getNodeText(node));
                        }else if(nodeName.equals("sortAscen"))this.sortAscending = xmlParser.getBoolean(node);
                        }

                        // Set as soon as the root is found, even when none of its children were
                        // recognised.
                        success = true;
                    }
                    else success = false;
                }
                else success = false;
        }catch (Exception e){
            success = false;
        }

        return success;
    }

    public void setColor(boolean based){
        color = based;
    }

    public boolean isHidden(){
        return hidden;
    }

    public void setSortAscending(boolean sortAscending){
        this.sortAscending = sortAscending;
    }

    public boolean isRender(){
        return render;
    }

    public boolean isColor(){
        return color;
    }

    public FileComparator.SortMode getSortType(){
        return sortType;
    }

    public FilePickerDialog.ViewMode getViewType(){
        return viewType;
    }

    public ArrayList<String> getFilePaths(){
        return filePaths;
    }

    /**
     * viewType and sortType must be set before this call, because their toString is taken without
     * a null check.
     */
    public String toXml() {
        StringBuffer xmlBuilder = new StringBuffer();

        xmlBuilder.append("<FileSettingsInfo>");

        xmlBuilder.append("<hidden>");
        xmlBuilder.append(this.hidden);
        xmlBuilder.append("</hidden>");

        xmlBuilder.append("<render>");
        xmlBuilder.append(this.render);
        xmlBuilder.append("</render>");

        xmlBuilder.append("<color>");
        xmlBuilder.append(this.color);
        xmlBuilder.append("</color>");

        xmlBuilder.append("<viewtype>");
        xmlBuilder.append(this.viewType.toString());
        xmlBuilder.append("</viewtype>");

        xmlBuilder.append("<sorttype>");
        xmlBuilder.append(this.sortType.toString());
        xmlBuilder.append("</sorttype>");

        xmlBuilder.append("<sortAscen>");
        xmlBuilder.append(this.sortAscending);
        xmlBuilder.append("</sortAscen>");

        // paths are escaped so characters like '&' or '<' keep the document parseable
        xmlBuilder.append("<lastPath>");
        // A null or empty lastPath writes an empty element, which getNodeText reads back as an
        // empty string, so null does not survive a round trip.
        xmlBuilder.append(TextUtils.isEmpty(this.lastPath) ? "" : TextUtils.htmlEncode(this.lastPath));
        xmlBuilder.append("</lastPath>");

        xmlBuilder.append("<filePaths>");

        for(String fp : filePaths){
            xmlBuilder.append("<filepath>");
            // String.valueOf turns a null entry into the text "null", which is later read back as
            // that literal path.
            xmlBuilder.append(TextUtils.htmlEncode(String.valueOf(fp)));
            xmlBuilder.append("</filepath>");

        }

        xmlBuilder.append("</filePaths>");
        xmlBuilder.append("</FileSettingsInfo>");

        return xmlBuilder.toString();
    }
}
