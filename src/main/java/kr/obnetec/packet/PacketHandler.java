/*
 * Loads an XML packet layout into a tree of format elements and uses that tree in both directions.
 * Formatting writes a value into a binary stream, a DOM Document, a ValueMap (which JSON is built
 * from) or a URL-encoded form; parsing reads any of those back into ValueMap and ValueList
 * structures. The SAX handler in parse(String, InputSource) builds the tree and stores each root
 * in subFormatTable by path, so includes reuse roots already loaded. formatElement(...) and
 * parseElement(...) recurse through the tree, dispatching on each child's tag type into groups,
 * plain tags and included layouts. A layout must be loaded before any format or parse call; a root
 * whose only child is a chunk element skips the tree and passes raw text through. The class also
 * assigns fields from a source map using expression rules that expand array indexes.
 */
package kr.obnetec.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.obnetec.common.Value;
import kr.obnetec.common.ValueList;
import kr.obnetec.common.ValueMap;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.google.gson.Gson;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.net.NetData;
import kr.obnetec.net.http.URLEncodeObject;
import kr.obnetec.packet.format.BinaryFormatElement;
import kr.obnetec.packet.format.BitmapCharFormatElement;
import kr.obnetec.packet.format.BitmapFormatElement;
import kr.obnetec.packet.format.ChunkFormatElement;
import kr.obnetec.packet.format.DataFormatElement;
import kr.obnetec.packet.format.DateFormatElement;
import kr.obnetec.packet.format.EnEOFException;
import kr.obnetec.packet.format.FormatElement;
import kr.obnetec.packet.format.GroupFormatElement;
import kr.obnetec.packet.format.IncludeFormatElement;
import kr.obnetec.packet.format.MapFormatElement;
import kr.obnetec.packet.format.NumberFormatElement;
import kr.obnetec.packet.format.PrimitiveFormatElement;
import kr.obnetec.packet.format.RecordFormatElement;
import kr.obnetec.packet.format.RootFormatElement;
import kr.obnetec.packet.format.StringFormatElement;
import kr.obnetec.packet.format.TagFormatElement;
import kr.obnetec.packet.format.VarBinaryFormatElement;
import kr.obnetec.packet.format.VarStringFormatElement;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.util.parse.Token;
import kr.obnetec.util.parse.Tokenizer;
import kr.obnetec.xml.EnDOMParser;
import kr.obnetec.xml.EnSAXParser;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Relies on PacketProcessor for the resource locator, the documentPath field, getDocumentPath and
 * the etc-description accessors; everything else the handler needs lives in the fields below.
 */
public class PacketHandler extends PacketProcessor {

    /**
     * Appended by getPath to any layout path that has no dot in it.
     */
    public static final String SUFFIX = ".pck";

    /**
     * Root of the active layout. It stays null until a constructor with a path, reset,
     * parseFromString, parseFromStream or setFormatElement supplies one, and most public methods
     * return null, false or empty results while it is null.
     */
    protected RootFormatElement formatElement;

    /**
     * Optional observer; when set, parseElement computes dotted element paths and reports
     * startGroup, field and endGroup events as data is read.
     */
    private ParseListener parseListener;

    /**
     * Roots keyed by document path, filled by parse(String, InputSource) whenever a packet element
     * was found. makeFormat looks here first, so an included layout is read once per handler, and
     * defaults copied into it on its first load stay in the cached instance.
     */
    private final Map<String, RootFormatElement> subFormatTable = new HashMap<>();

    /**
     * Passed to DataFormatElement's child-element lookups when parsing from or formatting to a DOM
     * tree.
     */
    private boolean ignoreNameSpace;

    /**
     * Leaves formatElement null; a layout has to be supplied through setFormatElement,
     * parseFromString or parseFromStream before formatting or parsing.
     */
    public PacketHandler() {

    }

    /**
     * Stores only the resource locator; no layout is loaded yet.
     */
    public PacketHandler(Object resourceLocator) {
        super(resourceLocator);
    }

    /**
     * Same as the two-argument form with a null resource locator.
     */
    public PacketHandler(String path) throws SAXException, IOException {
        this(null, path);
    }

    /**
     * The superclass records the locator and path, then reset loads the layout at once, so reading
     * or XML errors surface from the constructor.
     */
    public PacketHandler(Object resourceLocator, String path) throws SAXException, IOException {
        super(resourceLocator, path);
        reset(path);
    }

    /**
     * Replaces the active root. Because makeFormat checks the cache first, resetting to a path
     * already loaded reuses that root without re-reading it.
     */
    protected void reset(String path) throws SAXException, IOException {
        this.documentPath = path;
        this.formatElement = makeFormat(path, null);
    }

    /**
     * Public entry for loading or fetching a layout; passing no include path means no defaults are
     * copied into it.
     */
    public RootFormatElement makeFormat(String path) throws SAXException, IOException {
        return makeFormat(path, null);
    }

    /**
     * Cache hit returns the stored root unchanged, so defaults are applied only on the first load
     * of a path. On a miss, parse reads and caches it; when includePath is set, the active root's
     * defaults table overrides defaultValue on matching data elements, the key being includePath +
     * "/" + child.getPath(). Example: includePath "body/hdr" and a child whose getPath() returns
     * "id" look up "body/hdr/id".
     */
    private RootFormatElement makeFormat(String path, String includePath) throws SAXException, IOException {
        RootFormatElement element = subFormatTable.get(path);
        if (element != null) return element;
        RootFormatElement iRoot = parse(path);
        if (includePath != null) {
            // The defaults come from the active (outer) layout, not from the included one.
            Map<String, String> defaults = formatElement.defaults;
            if (defaults != null) {
                copyDefaultValue(includePath, iRoot, defaults);
            }
        }
        return iRoot;
    }

    /**
     * Walks the included tree depth first with a fixed prefix; data elements take a default when
     * one is found, tag elements are descended into with the same prefix, and any other child type
     * is left alone.
     */
    private void copyDefaultValue(String prefix, TagFormatElement element, Map<String, String> defaults) {
        if (element.children != null) {
            for (int i = 0; i < element.children.length; i++) {
                FormatElement child = element.children[i];
                if (child instanceof DataFormatElement) {
                    String value = defaults.get(prefix + "/" + child.getPath());
                    if (value != null) {
                        ((DataFormatElement) child).defaultValue = value;
                    }
                } else if (child instanceof TagFormatElement) {
                    // Nested tags keep the include's prefix, so their data elements are matched by
                    // their own getPath() after that prefix.
                    copyDefaultValue(prefix, (TagFormatElement) child, defaults);
                }
            }
        }
    }

    /**
     * Resolves the path against the current document path through the resource locator, without
     * opening the resource.
     */
    public boolean existPacket(String path) {
        return EnUtility.existResource(getResourceLocator(), getDocumentPath(), path);
    }

    /**
     * Returns null when the resource cannot be found, otherwise all its bytes. The stream is
     * closed in every case and a failure while closing is ignored.
     */
    public byte[] getPacketContents(String path) throws IOException {
        InputStream is = null;
        try {
            is = EnUtility.findResource(getResourceLocator(), getDocumentPath(), path);
            if (is == null) {
                return null;
            }
            return is.readAllBytes();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * A blank path yields null; a path that resolves to nothing raises an IOException. The bytes
     * are turned into text by XMLUtility before SAX parsing, and the result is cached under the
     * path.
     */
    public RootFormatElement parse(String path) throws SAXException, IOException {
        if (EnUtility.isBlank(path)) {
            return null;
        }
        byte[] data = getPacketContents(path);
        if (data == null) {
            throw new IOException(Messages.getString("PacketHandler.cannotReadXml", path));
        }
        String xml = XMLUtility.toString(data);
        InputSource xmlSource = new InputSource(new StringReader(xml));
        return parse(path, xmlSource);
    }

    /**
     * Parses layout text supplied directly; blank text returns null and leaves the cache
     * untouched.
     */
    public RootFormatElement parse(String path, String xml) throws SAXException {
        if (EnUtility.isBlank(xml)) {
            return null;
        }
        return parse(path, new InputSource(new StringReader(xml)));
    }

    /**
     * Replaces the active root with the parsed layout. Blank text leaves the current root as it
     * was, but text without a packet element sets it to null.
     */
    @Override
    public void parseFromString(String path, String xml) throws SAXException {
        if (EnUtility.isBlank(xml)) {
            return;
        }
        setFormatElement(parse(path, new InputSource(new StringReader(xml))));
    }

    /**
     * Unlike parseFromString there is no blank check; whatever the parser yields, including null,
     * becomes the active root.
     */
    public void parseFromStream(String path, InputSource source) throws SAXException {
        setFormatElement(parse(path, source));
    }

    /**
     * Builds the format tree in one SAX pass. The anonymous handler assigns the root through a
     * one-slot array, because a local variable it writes to could not be captured.
     */
    public RootFormatElement parse(String docPath, InputSource xmlSource) throws SAXException {
        final RootFormatElement[] root = new RootFormatElement[1];
        EnSAXParser parser = new EnSAXParser(xmlSource) {
            // Open tag-type elements; the top of the stack is the parent for the next element that
            // starts.
            Stack<TagFormatElement> stack = new Stack<>();
            // The element most recently started, or after an end tag the enclosing open tag, so
            // elementEnd knows whether a tag is being closed.
            FormatElement element = null;

            // Non-null only between the start and end of /packet/description; descStart is true
            // only inside CDATA, so only CDATA text is kept as the description.
            StringBuffer descBuffer = null;
            boolean descStart = false;

            // Builds one format element per recognised tag, links it under the open tag on top of
            // the stack and pushes it if it can hold children.
            @Override
            protected void elementStart(String path, String qName, Attributes attributes) throws SAXException {
                // The description, mapping and defaults paths are handled here and return before
                // the base handler or the element builder runs, so they never become format
                // elements. All of them assume the packet element already created root[0].
                if ("/packet/description".equals(path)) {
                    descBuffer = new StringBuffer();
                    return;
                } else if ("/packet/mapping".equals(path)) {
                    // Document order of mapping entries is kept; a second mapping element would
                    // start a fresh table.
                    root[0].mappingTable = new LinkedHashMap<>();
                    return;
                } else if ("/packet/mapping/element".equals(path)) {
                    // Entries without a name are skipped; a missing expression attribute is stored
                    // as null.
                    String name = attributes.getValue("name");
                    if (!EnUtility.isBlank(name)) {
                        String exp = attributes.getValue("expression");
                        root[0].mappingTable.put(name, exp);
                    }
                    return;
                } else if ("/packet/defaults".equals(path)) {
                    // These path keys are what makeFormat and copyDefaultValue later look up as
                    // includePath + "/" + child path.
                    root[0].defaults = new LinkedHashMap<>();
                    return;
                } else if ("/packet/defaults/default".equals(path)) {
                    String name = attributes.getValue("path");
                    if (!EnUtility.isBlank(name)) {
                        String value = attributes.getValue("value");
                        root[0].defaults.put(name, value);
                    }
                    return;
                }
                // The base handler sees every other start tag before the format element is built.
                super.elementStart(path, qName, attributes);
                // Interning lets the == comparisons below match the string literals, which are
                // interned constants.
                qName = qName.intern();
                boolean isRoot = false;
                // The packet element creates the root and is not attached to a parent; an
                // unrecognised name leaves element null, so nothing is linked or pushed for it.
                if ("packet" == qName) {
                    element = root[0] = new RootFormatElement();
                    isRoot = true;
                } else if ("group" == qName) {
                    element = new GroupFormatElement();
                } else if ("record" == qName) {
                    element = new RecordFormatElement();
                } else if ("map" == qName) {
                    element = new MapFormatElement();
                } else if ("tag" == qName) {
                    element = new TagFormatElement();
                } else if ("include" == qName) {
                    element = new IncludeFormatElement();
                } else if ("string" == qName) {
                    element = new StringFormatElement();
                } else if ("chunk" == qName) {
                    element = new ChunkFormatElement();
                } else if ("number" == qName) {
                    element = new NumberFormatElement();
                } else if ("date" == qName) {
                    element = new DateFormatElement();
                } else if ("binary" == qName) {
                    element = new BinaryFormatElement();
                } else if ("primitive" == qName) {
                    element = new PrimitiveFormatElement();
                } else if ("varstring" == qName) {
                    element = new VarStringFormatElement();
                } else if ("varbinary" == qName) {
                    element = new VarBinaryFormatElement();
                } else if ("bitmap" == qName) {
                    element = new BitmapFormatElement();
                } else if ("bitmapChar" == qName) {
                    element = new BitmapCharFormatElement();
                } else {
                    element = null;
                }
                if (element != null) {
                    // The position records where the element sits in the document so later errors
                    // can point to it.
                    Position position = PacketException.getPosition(docPath, element, locator);
                    // Attributes are read before the element is attached; init is called only
                    // after it has its parent and, for tags, has been pushed.
                    element.parse(attributes, position, PacketHandler.this);
                    if (!isRoot) {
                        // A non-root element with no open tag above it, for example a data element
                        // directly inside an unrecognised wrapper, is rejected.
                        if (stack.isEmpty()) {
                            throw new SAXException(Messages.getString("PacketHandler.cannotFindParent", path));
                        }
                        TagFormatElement parent = stack.peek();
                        // Children collect in a temporary list and become the fixed children array
                        // when the parent's end tag arrives.
                        if (parent.temp == null) parent.temp = new ArrayList<>();
                        parent.temp.add(element);
                        element.parent = parent;
                    }
                    // Only tag elements become parents; data elements are never pushed.
                    if (element instanceof TagFormatElement) {
                        stack.push((TagFormatElement) element);
                    }
                    element.init(position, PacketHandler.this);
                }
            }

            @Override
            protected void elementEnd(String path, String qName) throws SAXException {
                // mapping and defaults never opened a format element, so they must not close one.
                if (path.matches("/packet/(mapping|defaults)(/.*)?")) return;
                // Ending the description stores the CDATA text collected so far and clears the
                // buffer so later text is not added to it.
                if ("/packet/description".equals(path) && descBuffer != null) {
                    root[0].description = descBuffer.toString();
                    descBuffer = null;
                    return;
                }
                // Because element is reset to the stack top after every end tag, it is a tag
                // exactly when that tag's own end tag arrives. Trace: start group G, start string
                // S, end S (S is not a tag, element becomes G), end G (G is finalised and popped).
                if (element instanceof TagFormatElement) {
                    if (stack.isEmpty()) {
                        throw new SAXException(Messages.getString("PacketHandler.cannotFindParent", path));
                    }
                    TagFormatElement tagFormatElement = (TagFormatElement) element;
                    if (tagFormatElement.temp != null) {
                        // A tag with no children keeps children unset rather than receiving an
                        // empty array.
                        tagFormatElement.children = tagFormatElement.temp
                                .toArray(new FormatElement[tagFormatElement.temp.size()]);
                        tagFormatElement.temp = null;
                    }
                    stack.pop();
                }

                // Restores the enclosing tag as the current element so the next end tag sees its
                // owner; at the end of the packet element the stack is empty and element becomes
                // null.
                if (!stack.isEmpty()) {
                    element = stack.peek();
                } else {
                    element = null;
                }
                super.elementEnd(path, qName);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                // Text outside CDATA inside the description is dropped.
                if (descBuffer != null) {
                    if (descStart) {
                        descBuffer.append(new String(ch, start, length));
                    }
                }
            }

            @Override
            public void startCDATA() throws SAXException {
                if (descBuffer != null) {
                    descStart = true;
                }
                super.startCDATA();
            }

            @Override
            public void endCDATA() throws SAXException {
                if (descBuffer != null) {
                    descStart = false;
                }
                super.endCDATA();
            }
        };
        // Runs the whole document synchronously; root[0] stays null when no packet element was
        // seen, and only a real root is cached.
        parser.parse();
        RootFormatElement element = root[0];
        if (element != null) {
            subFormatTable.put(docPath, element);
        }
        return element;
    }

    /**
     * Formats with the platform default encoding and no masking.
     */
    public byte[] formatStream(Object value) throws PacketException {
        return formatStream(value, null, false);
    }

    /**
     * Same as the three-argument form with masking switched off.
     */
    public byte[] formatStream(Object value, String encoding) throws PacketException {
        return formatStream(value, encoding, false);
    }

    /**
     * For a chunk packet the value is reduced to the chunk text and encoded with the given
     * encoding; a blank or unsupported encoding falls back to the platform default, and a missing
     * chunk gives null. Otherwise the layout tree is written into an in-memory stream.
     */
    public byte[] formatStream(Object value, String encoding, boolean masking) throws PacketException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            Object result = formatChunk(value, chunkElement);
            if (result instanceof byte[]) {
                return (byte[]) result;
            } else if (result instanceof String) {
                String text = (String) result;
                if (!EnUtility.isBlank(encoding)) {
                    try {
                        return text.getBytes(encoding);
                    } catch (UnsupportedEncodingException e) {

                    }
                }
                return text.getBytes();
            } else {
                return null;
            }
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            format(value, baos, encoding, masking);
            return baos.toByteArray();
        }
    }

    /**
     * Writes straight to the caller's stream and has no chunk shortcut, so the layout tree is
     * always walked.
     */
    public void formatStream(Object value, OutputStream os, String encoding, boolean masking) throws PacketException {
        format(value, os, encoding, masking);
    }

    /**
     * Compact output, no masking.
     */
    public String formatXml(Object value) throws PacketException, ParserConfigurationException {
        return formatXml(value, false, false);
    }

    /**
     * A Document result is serialised from its document element, with indent passing 0 and compact
     * passing -1 to XMLUtility, and the root's selfClosing flag deciding empty-tag style. A
     * Document with no document element gives null; a chunk packet returns its text as is.
     */
    public String formatXml(Object value, boolean indent, boolean masking)
            throws PacketException, ParserConfigurationException {
        Object result = formatDom(value, masking);
        if (result instanceof Document) {
            Document document = (Document) result;
            Element element = document.getDocumentElement();
            if (element == null) {
                return null;
            }
            boolean selfClosing = formatElement != null ? formatElement.selfClosing : false;
            return XMLUtility.toStringElement(indent ? 0 : -1, document, selfClosing).trim();
        } else if (result instanceof String) {
            return (String) result;
        } else {
            return null;
        }
    }

    public Object formatDom(Object value) throws PacketException, ParserConfigurationException {
        return formatDom(value, false);
    }

    /**
     * Each call formats into a new empty Document; format requires a layout with exactly one
     * top-level child here, since a Document holds a single root element.
     */
    public Object formatDom(Object value, boolean masking) throws PacketException, ParserConfigurationException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            return formatChunk(value, chunkElement);
        } else {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document = builder.newDocument();
            format(value, document, null, masking);
            return document;
        }
    }

    public String formatJson(Object value) throws PacketException {
        return formatJson(value, false, false);
    }

    /**
     * A chunk packet's text is returned unchanged; any other result, including a null chunk value,
     * is handed to the bundled Gson, which indents when asked.
     */
    public String formatJson(Object value, boolean indent, boolean masking) throws PacketException {
        Object result = formatMap(value, masking);
        if (result instanceof String) {
            return (String) result;
        } else {
            return new Gson(indent).toJson(result);
        }
    }

    /**
     * Same as the two-argument form with masking off.
     */
    public Object formatMap(Object value) throws PacketException {
        return formatMap(value, false);
    }

    /**
     * After formatting, a map holding only the empty-name key is unwrapped. Example: a layout
     * whose single child is an unnamed group yields {"": [row1, row2]} and returns the list
     * itself.
     */
    public Object formatMap(Object value, boolean masking) throws PacketException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            return formatChunk(value, chunkElement);
        } else {
            ValueMap valueMap = new ValueMap();
            format(value, valueMap, null, masking);
            if (valueMap.size() == 1 && valueMap.containsKey("")) {
                return valueMap.get("");
            } else {
                return valueMap;
            }
        }
    }

    /**
     * Same as the two-argument form with masking off.
     */
    public Object formatFormMap(Object value) throws PacketException {
        return formatFormMap(value, false);
    }

    /**
     * The URLEncodeObject is the writer the tree walk fills, and it is returned unencoded;
     * formatFormData turns it into text.
     */
    public Object formatFormMap(Object value, boolean masking) throws PacketException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            return formatChunk(value, chunkElement);
        }
        URLEncodeObject map = new URLEncodeObject();
        format(value, map, null, masking);
        return map;
    }

    public String formatFormData(Object value) throws PacketException {
        return formatFormData(value, false);
    }

    /**
     * Checked failures from the encoder become a PacketException tagged with the document path,
     * while runtime exceptions pass through unchanged; a chunk text is returned as is.
     */
    public String formatFormData(Object value, boolean masking) throws PacketException {
        Object result = formatFormMap(value, masking);
        try {
            if (result instanceof URLEncodeObject) {
                return ((URLEncodeObject) result).format();
            } else if (result instanceof String) {
                return (String) result;
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PacketException(Messages.getString("PacketHandler.formFormatError"), documentPath, null, e);
        }
    }

    /**
     * A parsed chunk is a plain HashMap with one entry, the whole text under the chunk element's
     * name.
     */
    private Object parseChunk(String text, FormatElement chunkElement) {
        Map<String, Object> map = new HashMap<>();
        map.put(chunkElement.name, text);
        return map;
    }

    /**
     * A map supplies the entry named after the chunk element, a String is used as is, and any
     * other value yields null; the result is always converted with toString.
     */
    private Object formatChunk(Object value, FormatElement chunkElement) {
        Object chunk = null;
        if (value instanceof Map) {
            chunk = ((Map<?, ?>) value).get(chunkElement.name);
        } else if (value instanceof String) {
            chunk = value;
        }
        return chunk != null ? chunk.toString() : null;
    }

    /**
     * True only when getChunkElement finds a chunk child.
     */
    public boolean isChunkTypePacket() {
        if (getChunkElement() != null) {
            return true;
        }
        return false;
    }

    /**
     * A layout counts as a chunk packet only when the root has exactly one child and that child
     * has tag type 15, the type parseElement handles as a ChunkFormatElement. Zero or several
     * top-level children always mean a structured packet. This is re-evaluated on every call.
     */
    public FormatElement getChunkElement() {
        if (formatElement != null && formatElement.getChildCount() == 1) {
            FormatElement child = formatElement.getChild(0);
            if (child != null && child.getTagType() == 15) {
                return child;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Entry point of every formatting path: it starts the recursive walk at the root with no
     * parent map, no child node name, an empty include path and the value itself as the root map.
     * With no layout loaded the walk returns at once and the writer stays empty.
     */
    private void format(Object value, Object writer, String encoding, boolean masking) throws PacketException {
        if (writer instanceof Document) {
            if (formatElement != null && formatElement.getChildCount() != 1) {
                throw new PacketException(Messages.getString("PacketHandler.invalidXMLContent"), getDocumentPath(),
                        formatElement);
            }
        }
        formatElement(documentPath, formatElement, null, value, writer, null, encoding, masking, null, "", value);
    }

    /**
     * Text is turned into bytes with the given encoding, and that byte array is then parsed with the
     * same encoding.
     */
    public Object parseStreamData(Object binary, String encoding) throws Exception {
        // Null input gives null; bytes are parsed directly, text is first turned into bytes, and
        // any other type raises an exception naming its class.
        if (binary == null) return null;
        else if (binary instanceof byte[]) return parseStream((byte[]) binary, encoding);
        else if (binary instanceof CharSequence)
            return parseStream(NetData.toBinary(binary.toString(), encoding), encoding);
        else if (binary instanceof InputStream) return parseStream((InputStream) binary, encoding);
        else
            throw new Exception(
                    Messages.getString("PacketHandler.invalidStreamObject", binary.getClass().getName()));
    }

    /**
     * Parses with the platform default encoding and returns the raw result, which may be a map, a
     * list or a value.
     */
    public Object parseStreamToObject(byte[] binary) throws ParseException {
        return parseStream(binary, null);
    }

    /**
     * A result that is not a map is wrapped under the empty key, reversing the unwrapping done in
     * parse, so callers always get a map.
     */
    public Map<String, Object> parseStream(byte[] binary) throws ParseException {
        Object object = parseStream(binary, null);
        if (object instanceof Map) {
            return (Map<String, Object>) object;
        } else {
            ValueMap vm = new ValueMap();
            vm.put("", object);
            return vm;
        }
    }

    /**
     * A chunk packet decodes the bytes with the given encoding, falling back to the platform
     * default when it is blank or unsupported; other layouts read the bytes as a stream.
     */
    public Object parseStream(byte[] binary, String encoding) throws ParseException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            String text = null;
            if (!EnUtility.isBlank(encoding)) {
                try {
                    text = new String(binary, encoding);
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (text == null) {
                text = new String(binary);
            }
            return parseChunk(text, chunkElement);
        }
        return parse(new ByteArrayInputStream(binary), encoding);
    }

    /**
     * Passes the stream to the shared parse; chunk detection happens there.
     */
    public Object parseStream(InputStream is, String encoding) throws ParseException {
        return parse(is, encoding);
    }

    /**
     * Bytes use the given encoding, a Document is read as is, text ignores the encoding, and any
     * other type raises an exception naming its class.
     */
    public Object parseXmlData(Object xml, String encoding) throws Exception {
        if (xml == null) return null;
        else if (xml instanceof byte[]) return parseXml((byte[]) xml, encoding);
        else if (xml instanceof Document) return parseDom((Document) xml);
        else if (xml instanceof CharSequence) return parseXml(xml.toString());
        else
            throw new Exception(
                    Messages.getString("PacketHandler.invalidXmlObject", xml.getClass().getName()));
    }

    /**
     * A chunk packet keeps the raw XML text; otherwise the text is turned into a DOM Document and
     * handed to the shared parse, which finds the layout's root element inside it.
     */
    public Object parseXml(String xml)
            throws ParseException, SAXException, IOException, ParserConfigurationException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            return parseChunk(xml, chunkElement);
        }
        InputSource xmlSource = new InputSource(new StringReader(xml));
        EnDOMParser parser = new EnDOMParser(xmlSource, null);
        parser.parse(false, false);
        Document document = parser.getDocument();
        return parse(document, null);
    }

    /**
     * A blank encoding decodes with the platform default; an unknown encoding raises
     * UnsupportedEncodingException, an IOException.
     */
    public Object parseXml(byte[] data, String encoding)
            throws ParseException, SAXException, IOException, ParserConfigurationException {
        String xml = null;
        if (EnUtility.isBlank(encoding)) {
            xml = new String(data);
        } else {
            xml = new String(data, encoding);
        }
        return parseXml(xml);
    }

    /**
     * Parses an already-built Document the same way as parsed XML text.
     */
    public Object parseDom(Document document) throws ParseException {
        return parse(document, null);
    }

    /**
     * Bytes and text are decoded first; any other object, such as an already-decoded map or list,
     * is used directly as the parse source.
     */
    public Object parseJsonData(Object json, String encoding) throws Exception {
        if (json == null) return null;
        else if (json instanceof byte[]) return parseJson((byte[]) json, encoding);
        else if (json instanceof CharSequence) return parseJson(json.toString());
        else return parse(json, null);
    }

    /**
     * A chunk packet keeps the raw JSON text; otherwise the bundled Gson builds an object tree
     * that becomes the parse source.
     */
    public Object parseJson(String json) throws ParseException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            return parseChunk(json, chunkElement);
        }
        return parse(new Gson().fromJson(json), null);
    }

    /**
     * A blank encoding decodes with the platform default before the JSON is read.
     */
    public Object parseJson(byte[] data, String encoding) throws ParseException, IOException {
        String json = null;
        if (EnUtility.isBlank(encoding)) {
            json = new String(data);
        } else {
            json = new String(data, encoding);
        }
        return parseJson(json);
    }

    /**
     * Bytes and text are decoded as form data; any other object is used directly as the parse
     * source.
     */
    public Object parseFormData(Object formData, String encoding) throws Exception {
        if (formData == null) return null;
        else if (formData instanceof byte[]) return parseForm((byte[]) formData, encoding);
        else if (formData instanceof CharSequence) return parseForm(formData.toString());
        else return parse(formData, null);
    }

    /**
     * Decodes form text without an explicit encoding.
     */
    public Object parseForm(String form) throws ParseException {
        return parseForm(form, null);
    }

    /**
     * The same encoding decodes the bytes, the URL-encoded values and the fields in the tree walk.
     */
    public Object parseForm(byte[] data, String encoding) throws ParseException, IOException {
        String form = null;
        if (EnUtility.isBlank(encoding)) {
            form = new String(data);
        } else {
            form = new String(data, encoding);
        }
        return parseForm(form, encoding);
    }

    /**
     * A chunk packet keeps the raw form text. Otherwise the form is split into a map, and checked
     * decoding failures become a ParseException tagged with the document path, before the map is
     * walked like any map source.
     */
    private Object parseForm(String form, String encoding) throws ParseException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            return parseChunk(form, chunkElement);
        }
        Map<String, Object> map = null;
        try {
            map = new URLEncodeObject().parse(form, encoding, false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(Messages.getString("PacketHandler.formParseError"), documentPath, null, e);
        }
        return parse(map, encoding);
    }

    /**
     * Reads the form straight from the stream; the resulting map is walked with no encoding.
     */
    public Object parseForm(InputStream is, String encoding) throws ParseException {
        Map<String, Object> map = null;
        try {
            map = new URLEncodeObject().parse(is, encoding, false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(Messages.getString("PacketHandler.formParseError"), documentPath, null, e);
        }
        return parse(map, null);
    }

    /**
     * Uses the given map as the parse source.
     */
    @SuppressWarnings("rawtypes")
    public Object parseMap(Map map) throws ParseException {
        return parse(map, null);
    }

    /**
     * Runs the post-parse cleanup once for each top-level child of the active root.
     */
    void parseDone(Map<String, Object> map) {
        if (formatElement != null) {
            int cc = formatElement.getChildCount();
            for (int i = 0; i < cc; i++) {
                parseDone(formatElement.getChild(i), map);
            }
        } else {
            return;
        }
    }

    /**
     * Post-pass over a parsed tree. Tag type 9 elements store their fields in the parent's map, so
     * the current object is used directly; other elements read their own entry by name. When an
     * unnamed element sits in a one-entry Value map whose getParent() is a ValueList, that list
     * slot is replaced by the inner value. Example: a group parsed as [{"": "A"}, {"": "B"}] whose
     * child is an unnamed string becomes ["A", "B"]. Only maps continue the walk.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void parseDone(FormatElement element, Object object) {
        if (object == null) return;
        Object value = null;
        if (element.getTagType() == 9) {
            value = object;
        } else if (object instanceof Map) {
            value = ((Map) object).get(element.name);
            if (EnUtility.isBlank(element.name) && ((Map) object).size() == 1
                    && object instanceof Value) {
                Value p = ((Value) object).getParent();
                if (p instanceof ValueList) {
                    ValueList l = (ValueList) p;
                    l.set(l.indexOf(object), value);
                }
            }
        } else {
            return;
        }

        // Keys are copied to an array first, so the walk does not iterate a live key set while
        // children may change entries.
        if (element instanceof MapFormatElement && value instanceof Map) {
            for (Object key : ((Map) value).keySet().toArray()) {
                Object e = ((Map) value).get(key);
                MapFormatElement parent = (MapFormatElement) element;
                int cc = parent.getChildCount();
                for (int j = 0; j < cc; j++) {
                    parseDone(parent.getChild(j), e);
                }
            }
            return;
        } else if (element instanceof RecordFormatElement && value instanceof Map) {
            RecordFormatElement parent = (RecordFormatElement) element;
            int cc = parent.getChildCount();
            for (int i = 0; i < cc; i++) {
                parseDone(parent.getChild(i), value);
            }
            return;
        } else if (element instanceof GroupFormatElement && value instanceof List) {
            for (Object e : ((List) value).toArray()) {
                GroupFormatElement parent = (GroupFormatElement) element;
                int cc = parent.getChildCount();
                for (int j = 0; j < cc; j++) {
                    parseDone(parent.getChild(j), e);
                }
            }
            return;
        }
    }

    /**
     * Depth-first search for the element whose name equals the target, either as written or with
     * its prefix removed. Example: "soap:Body" matches "Body"; a name without a colon gives
     * indexOf -1, so substring(0) is the whole name. Null is returned when nothing matches.
     */
    private Element findRoot(Element element, String name) {
        String en = element.getNodeName();
        if (name.equals(en)) {
            return element;
        }
        en = en.substring(en.indexOf((int) ':') + 1);
        if (name.equals(en)) {
            return element;
        }
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child instanceof Element) {
                Element ce = findRoot((Element) child, name);
                if (ce != null) return ce;
            }
        }
        return null;
    }

    /**
     * Shared parse for every source type. A chunk packet turns the source into text by type, and a
     * stream read failure becomes a RuntimeException. Otherwise the tree is read into a fresh
     * ValueMap, cleaned up by parseDone, and a lone empty-key entry is unwrapped.
     */
    private Object parse(Object reader, String encoding) throws ParseException {
        FormatElement chunkElement = getChunkElement();
        if (chunkElement != null) {
            String text = null;
            if (reader instanceof String) {
                text = (String) reader;
            } else if (reader instanceof org.w3c.dom.Node) {
                text = XMLUtility.toStringElement(0, (org.w3c.dom.Node) reader);
            } else if (reader instanceof InputStream) {
                InputStream is = (InputStream) reader;
                try {
                    byte[] array = is.readAllBytes();
                    text = NetData.toString(array, encoding);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else if (reader != null) {
                text = reader.toString();
            }
            return parseChunk(text, chunkElement);
        }
        // For DOM input with one top-level layout child, parsing starts from the parent of the
        // first element carrying that child's name, so envelopes are skipped. Example: child
        // "Order" inside <Env><Body><Order> makes Body the reader, and the child is then looked up
        // under it.
        if (reader instanceof org.w3c.dom.Node && formatElement != null && formatElement.getChildCount() == 1) {
            String rootName = formatElement.getChild(0).name;
            org.w3c.dom.Node node = (org.w3c.dom.Node) reader;
            if (node instanceof Document) {
                node = ((Document) node).getDocumentElement();
            }
            if (node instanceof Element) {
                Element element = findRoot((Element) node, rootName);
                if (element != null) {
                    reader = element.getParentNode();
                }
            }
        }
        ValueMap valueMap = new ValueMap();
        parseElement(documentPath, formatElement, null, valueMap, reader, encoding, null, null);
        parseDone(valueMap);
        if (valueMap.size() == 1 && valueMap.containsKey("")) {
            return valueMap.get("");
        } else {
            return valueMap;
        }
    }

    /**
     * Recursive reader for one tag element. It turns the source into a list of items, runs the
     * children once per item into a ValueMap and returns either that single map or a list (a map
     * for map elements) of all of them. Partial results travel inside every exception so callers
     * can see what was read.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object parseElement(String docPath, TagFormatElement tElement, ValueMap parentMap, ValueMap thisMap,
                                Object reader, String encoding, String childNodeName,
                                Map<String, Object> rootMap) throws ParseException {
        // No layout or no source means nothing to read, and the caller stores nothing.
        if (tElement == null) return null;
        if (reader == null) return null;
        DataInputStream dis = null;
        org.w3c.dom.Node sourceNode = null;
        Object sourceMap = null;
        // A stream is read field after field, a DOM node by child elements, and anything else
        // (maps, lists, plain values) is looked up by name.
        if (reader instanceof DataInputStream) {
            dis = (DataInputStream) reader;
        } else if (reader instanceof InputStream) {
            dis = new DataInputStream((InputStream) reader);
        } else if (reader instanceof org.w3c.dom.Node) {
            sourceNode = (org.w3c.dom.Node) reader;
        } else {
            sourceMap = reader;
        }
        boolean isMap = (tElement instanceof MapFormatElement);
        Object[] sourceChildren = null;
        // childNodeName is set only for group children of non-stream sources; it names the element
        // or entry whose occurrences become the items read in each pass.
        if (childNodeName != null) {
            if (sourceNode != null) {
                // For a map element the items are the children of the single element with that
                // name; for other groups they are all siblings with that name.
                if (isMap) {
                    Element parent = DataFormatElement.getChildElement(sourceNode, childNodeName, ignoreNameSpace);
                    sourceChildren = DataFormatElement.getChildElement(parent);
                } else {
                    sourceChildren = DataFormatElement.getChildElements(sourceNode, childNodeName, ignoreNameSpace);
                }
            } else if (sourceMap != null) {
                Object temp = null;
                if (sourceMap instanceof Map) {
                    // A map element with a blank name treats the current map itself as its
                    // container.
                    temp = (isMap && EnUtility.isBlank(childNodeName)) ? sourceMap : ((Map) sourceMap).get(childNodeName);
                } else {
                    temp = sourceMap;
                }
                // A nullable group with no data returns null, so the caller stores no entry for
                // it.
                if (temp == null && tElement instanceof GroupFormatElement) {
                    if (((GroupFormatElement) tElement).isNullable()) {
                        return null;
                    }
                }
                // Collections and arrays give their items; a map element over a map iterates its
                // keys and fetches each value later; any single value becomes a one-item array.
                if (temp instanceof Collection) {
                    sourceChildren = ((Collection) temp).toArray();
                } else if (temp instanceof Object[]) {
                    sourceChildren = (Object[]) temp;
                } else if (isMap) {
                    if (temp instanceof Map) {
                        sourceChildren = ((Map) temp).keySet().toArray();
                    } else {
                        sourceChildren = new Object[]{temp};
                    }
                } else {
                    sourceChildren = new Object[]{temp};
                }
            }
        }
        // Records are excluded from the group checks, so a record runs once unless its data
        // supplies several items.
        boolean isGroup = (tElement instanceof GroupFormatElement
                && !(tElement instanceof RecordFormatElement));
        // A declared length is resolved against the parent map and root map, so an earlier count
        // field can size the group; -1 means no length applies.
        int loopCount = isGroup ? ((GroupFormatElement) tElement).getLength(parentMap, rootMap) : -1;
        // A group that declares a length which resolves to -1 is read zero times rather than once.
        if (isGroup && loopCount == -1) {
            if (tElement.existLength()) {
                loopCount = 0;
            }
        }
        // Without a usable length, the item count decides, or one pass when there are no items.
        // Example: a group over a JSON array of 3 runs 3 times; a stream group with no length runs
        // once.
        if (loopCount == -1) {
            if (sourceChildren != null) {
                loopCount = sourceChildren.length;
            } else {
                loopCount = 1;
            }
        }

        // Paths and names are computed only when a listener will receive them.
        String tElementPath = (parseListener != null) ? tElement.getPath('.') : null;
        String tElementName = (parseListener != null) ? tElement.name : null;

        // The original source is kept so each pass can restart from the container before switching
        // to its own item.
        Object oldReader = reader;
        org.w3c.dom.Node oldSourceNode = sourceNode;
        Object oldSourceMap = sourceMap;
        // When this root flag is set, a group with a single pass still returns a list.
        boolean unconditionalGroupToList = formatElement != null ? formatElement.unconditionalGroupToList : false;
        Object result = null;
        ValueMap map = null;
        Object lastElement = null;
        for (int index = 0; index < loopCount; index++) {
            // A declared length larger than the number of items stops at the last item. Example: a
            // length of 5 over 3 XML elements gives 3 passes.
            if (childNodeName != null) {
                reader = oldReader;
                sourceNode = oldSourceNode;
                sourceMap = oldSourceMap;
                if (sourceChildren == null) break;
                if (index >= sourceChildren.length) break;
                // A DOM item becomes both the source node and the reader for this pass.
                if (sourceNode != null && sourceChildren[index] instanceof org.w3c.dom.Node) {
                    sourceNode = (org.w3c.dom.Node) sourceChildren[index];
                    reader = sourceNode;
                } else if (sourceMap == null) {
                    break;
                } else {
                    Object object = sourceChildren[index];
                    // For map elements the item is a key, and its value is fetched from the
                    // container map again here.
                    if (isMap) {
                        Object temp = null;
                        if (sourceMap instanceof Map) {
                            temp = (isMap && EnUtility.isBlank(childNodeName)) ? sourceMap
                                    : ((Map) sourceMap).get(childNodeName);
                        } else {
                            temp = sourceMap;
                        }
                        if (temp != null && temp instanceof Map) {
                            object = ((Map) temp).get(object);
                        }
                    }
                    // A value that is not a map is wrapped under the empty key, so each pass reads
                    // from a map. Example: {"tags": ["a", "b"]} gives passes over {"": "a"} and
                    // {"": "b"}.
                    if (object instanceof Map) {
                        sourceMap = (Map) object;
                    } else {
                        ValueMap vm = new ValueMap();
                        vm.put("", object);
                        sourceMap = vm;
                    }
                    reader = sourceMap;
                }
            }
            // The previous pass's map is added here, at the start of the next pass, and the last
            // one after the loop. Because the result container is created lazily, a single pass
            // returns the bare map, while two or more give a list (or a key-to-map ValueMap for
            // map elements).
            if (map != null) {
                if (result == null) {
                    result = isMap ? new ValueMap() : new ValueList();
                }
                if (isMap) {
                    ((Map) result).put(lastElement, map);
                } else {
                    ((List) result).add(map);
                }
            }
            // The first pass fills the caller's map when one is given, which is how tag and
            // include children merge their fields into the parent; later passes get fresh maps.
            map = (index > 0 || thisMap == null) ? new ValueMap() : thisMap;
            // The first map made at the top becomes the root map passed down, so length and value
            // lookups in nested groups can reach top-level fields.
            if (rootMap == null) {
                rootMap = map;
            }
            // lastElement is the key under which a map element stores this pass; DOM items
            // contribute their element name.
            if (sourceChildren != null) {
                if (index < sourceChildren.length) {
                    lastElement = sourceChildren[index];
                    if (lastElement instanceof Element) {
                        lastElement = ((Element) lastElement).getNodeName();
                    }
                }
            }

            FormatElement[] children = tElement.children;
            if (children != null) {
                // Start and end events are sent once per pass, bracketing that pass's fields.
                if (parseListener != null) {
                    parseListener.startGroup(tElementPath, tElementName);
                }
                for (int i = 0; i < children.length; i++) {
                    FormatElement child = children[i];
                    // An invalid layout element aborts the parse, carrying everything read so far.
                    String validateError = child.getInvalidErrorMessage();
                    if (validateError != null) {
                        if (result != null) {
                            if (isMap) {
                                ((Map) result).put(lastElement, map);
                            } else {
                                ((List) result).add(map);
                            }
                        }
                        throw new ParseException(validateError, docPath, child, (result != null ? result : map));
                    }
                    int tagType = child.getTagType();
                    String name = child.name;
                    String alias = child.alias;
                    // Dotted path for listener events; a blank parent path leaves just the field
                    // name.
                    String childPath = (tElementPath != null)
                            ? (EnUtility.isBlank(tElementPath) ? name : (tElementPath + "." + name))
                            : null;
                    try {
                        // Conditions see the fields already read in this pass, so an earlier field
                        // can turn a later one on or off.
                        if (child.evalCondition(map)) {
                            Object source = null;
                            // The source handed to data elements is the stream when there is one,
                            // otherwise the current node, otherwise the current map.
                            if (dis != null) {
                                source = dis;
                            } else if (sourceNode != null) {
                                source = sourceNode;
                            } else if (sourceMap != null) {
                                source = sourceMap;
                            }
                            Object value = null;
                            // Each data type reads its own value from the source and reports it to
                            // the listener; storing happens after the dispatch, and only for
                            // non-null values.
                            if (tagType == 1) {
                                value = ((StringFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 15) {
                                value = ((ChunkFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 2) {
                                value = ((NumberFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 3) {
                                value = ((DateFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 6) {
                                value = ((VarStringFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 4) {
                                value = ((PrimitiveFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 5) {
                                value = ((BinaryFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 7) {
                                value = ((VarBinaryFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 11) {
                                value = ((BitmapFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 14) {
                                value = ((BitmapCharFormatElement) child).parseValue(source, map, rootMap, docPath,
                                        encoding);
                                if (parseListener != null) {
                                    parseListener.field(childPath, name, value);
                                }
                            } else if (tagType == 8
                                    || tagType == 12
                                    || tagType == 13) {
                                GroupFormatElement childElement = (GroupFormatElement) child;
                                String format = childElement.format;
                                // A plain group recurses; stream sources pass no child name so
                                // reading carries on along the same stream, while other sources
                                // look up the group by its name.
                                if (EnUtility.isBlank(format)) {
                                    value = parseElement(docPath, childElement, map, null, reader, encoding,
                                            (dis != null ? null : name), rootMap);
                                } else if (childElement.formatValueFormatElement != null) {
                                    // A formatted group first reads its embedded text, then reads
                                    // that text again as XML, JSON, form data or a stream; an
                                    // unknown format yields null, and a value that is not text is
                                    // kept as read.
                                    value = childElement.formatValueFormatElement.parseValue(source, map, rootMap,
                                            docPath, encoding);
                                    if (value != null && value instanceof String) {
                                        String valueText = (String) value;

                                        Object newReader = null;
                                        if ("XML".equals(format)) {
                                            InputSource xmlSource = new InputSource(new StringReader(valueText));
                                            EnDOMParser parser = new EnDOMParser(xmlSource, null);
                                            parser.parse(false, false);
                                            newReader = parser.getDocument();
                                        } else if ("JSON".equals(format)) {
                                            newReader = new Gson().fromJson(valueText);
                                        } else if ("FORM_DATA".equals(format)) {
                                            newReader = new URLEncodeObject().parse(valueText, null, false);
                                        } else if ("STREAM".equals(format)) {
                                            // The STREAM form turns the text into bytes with the
                                            // platform default encoding.
                                            newReader = new ByteArrayInputStream(valueText.getBytes());
                                        }
                                        // The nested read starts with no parent map or child name,
                                        // but keeps the root map.
                                        if (newReader != null) {
                                            value = parseElement(docPath, childElement, null, null, newReader,
                                                    encoding, null, rootMap);
                                        } else {
                                            value = null;
                                        }
                                    }
                                }
                            } else if (tagType == 9) {
                                // A plain tag adds no nesting: its fields go into the current map,
                                // read from the named child element or map entry, or from the same
                                // stream; a missing child element or entry skips it.
                                TagFormatElement childElement = (TagFormatElement) child;
                                Object newReader = reader;
                                if (sourceNode != null) {
                                    newReader = DataFormatElement.getChildElement(sourceNode, name, ignoreNameSpace);
                                } else if (sourceMap != null && sourceMap instanceof Map) {
                                    newReader = ((Map) sourceMap).get(name);
                                }
                                if (newReader != null) {
                                    parseElement(docPath, childElement, parentMap, map, newReader, encoding, null,
                                            rootMap);
                                }
                            } else if (tagType == 10) {
                                // An include reads its fields into the current map, with the
                                // included path as the document path for error reporting; the
                                // layout comes from the cache when already loaded.
                                IncludeFormatElement childElement = (IncludeFormatElement) child;
                                String path = childElement.path;
                                if (EnUtility.isBlank(path)) {
                                    throw new Exception(Messages.getString("PacketHandler.pathIsNull", name));
                                }
                                RootFormatElement fElement = makeFormat(path);
                                parseElement(path, fElement, parentMap, map, reader, encoding, null, rootMap);
                            } else {
                                throw new Exception(
                                        Messages.getString("PacketHandler.unknownElement", child.getTagName()));
                            }
                            // Missing values leave no key; an alias, when given, is registered as
                            // another name for the same entry.
                            if (value != null) {
                                map.put(name, value);
                                if (!EnUtility.isBlank(alias)) {
                                    map.setAlias(alias, name);
                                }
                            }
                        }
                    } catch (ParseException e) {
                        // Before rethrowing, this level's partial data is merged in: tags and
                        // includes spread their partial map into this one, other children store it
                        // under their name, and the exception is given the whole partial result.
                        Object object = e.getParsedData();
                        if (tagType == 9 || tagType == 10) {
                            if (object != null && object instanceof Map) {
                                map.putAll((Map) object);
                            }
                        } else {
                            map.put(name, object);
                        }
                        if (result != null) {
                            if (isMap) {
                                ((Map) result).put(lastElement, map);
                            } else {
                                ((List) result).add(map);
                            }
                        }
                        e.setParsedData(result != null ? result : map);
                        throw e;
                    } catch (Exception e) {
                        // Other failures still record the partial result first. Running out of
                        // input becomes a ParseEofException, keeping any leftover bytes an
                        // EnEOFException carries under the field name; anything else becomes a
                        // ParseException with the original cause.
                        if (result != null) {
                            if (isMap) {
                                ((Map) result).put(lastElement, map);
                            } else {
                                ((List) result).add(map);
                            }
                        }
                        Object data = (result != null ? result : map);
                        if (e instanceof EOFException) {
                            if (e instanceof EnEOFException) {
                                map.put(name, ((EnEOFException) e).getRestData());
                            }
                            throw new ParseEofException(Messages.getString("eofError"), docPath, child, data);
                        } else {
                            throw new ParseException(Messages.getString("paseError"), docPath, child, data, e);
                        }
                    }
                }
                if (parseListener != null) {
                    parseListener.endGroup(tElementPath, tElementName);
                }
                // A pass whose only entry is an empty-key ValueMap is flattened. Example: {"":
                // {"a": 1}} becomes {"a": 1}.
                if (map.size() == 1 && map.containsKey("") && map.get("") instanceof ValueMap) {
                    map.putAll((ValueMap) map.remove(""));
                }
            }
        }
        // With the root flag, a group read once still returns a one-element list; a group read
        // zero times still returns null.
        if (isGroup && unconditionalGroupToList) {
            if (map != null && result == null) {
                result = isMap ? new ValueMap() : new ValueList();
            }
        }
        // Adds the final pass, which the loop above never added.
        if (map != null && result != null) {
            if (isMap) {
                ((Map) result).put(lastElement, map);
            } else {
                ((List) result).add(map);
            }
        }
        // Returns the collection when there were several passes, otherwise the single map, or null
        // when nothing ran.
        return result != null ? result : map;
    }

    /**
     * Finds the first non-nullable data element after the element whose path equals the argument,
     * searching the whole layout in document order.
     */
    public FormatElement findFirstMandatoryElement(String targetPath) throws Exception {
        boolean[] found = new boolean[1];
        return findFirstMandatoryElement(formatElement, targetPath, found);
    }

    /**
     * The found flag is shared through a one-slot array so every level of recursion sees it. The
     * matching element itself returns null without its children being searched, and before the
     * match data elements are not checked. Includes are expanded through the cache; null means no
     * match or no mandatory element after it.
     */
    private FormatElement findFirstMandatoryElement(FormatElement current, String targetPath, boolean[] found) throws Exception {
        if (!found[0]) {
            if (targetPath.equals(current.getPath())) {
                found[0] = true;
                return null;
            }
        } else if (current instanceof DataFormatElement) {
            if (!((DataFormatElement) current).nullable) {
                return current;
            }
        }
        FormatElement[] children = null;
        if (current instanceof TagFormatElement) {
            children = ((TagFormatElement) current).children;
        } else if (current instanceof IncludeFormatElement) {
            IncludeFormatElement childElement = (IncludeFormatElement) current;
            String path = childElement.path;
            if (EnUtility.isBlank(path)) {
                return null;
            }
            RootFormatElement fElement = makeFormat(path);
            if (fElement != null) {
                children = fElement.children;
            }
        }
        if (children != null) {
            for (FormatElement child : children) {
                FormatElement target = findFirstMandatoryElement(child, targetPath, found);
                if (target != null) {
                    return target;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * True when any data element in the layout, includes included, is marked for masking.
     */
    public boolean isMaskingTagExist() {
        return isMaskingTagExist(formatElement);
    }

    /**
     * A tag with no children and any include whose layout cannot be loaded count as having no
     * masking target; the first marked element ends the search.
     */
    private boolean isMaskingTagExist(FormatElement element) {
        if (element == null) {
            return false;
        }
        if (element instanceof TagFormatElement) {
            TagFormatElement tagElement = (TagFormatElement) element;
            FormatElement[] children = tagElement.getChildren();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (isMaskingTagExist(children[i])) {
                        return true;
                    }
                }
                return false;
            }
        } else if (element instanceof DataFormatElement) {
            return ((DataFormatElement) element).isMaskingTarget();
        } else if (element instanceof IncludeFormatElement) {
            IncludeFormatElement includeElement = (IncludeFormatElement) element;
            String path = includeElement.path;
            if (!EnUtility.isBlank(path)) {
                try {
                    RootFormatElement fElement = makeFormat(path);
                    if (fElement != null) {
                        FormatElement[] children = fElement.children;
                        if (children != null) {
                            for (int i = 0; i < children.length; i++) {
                                if (isMaskingTagExist(children[i])) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Recursive writer for one tag element. It turns the data into items, creates a container in
     * the writer for each pass when a child name is given, and writes each child with the value
     * found in the pass's map. Streams get fields in sequence, DOM trees get elements and maps get
     * nested ValueMaps and ValueLists.
     */
    @SuppressWarnings("unchecked")
    private void formatElement(String docPath, TagFormatElement tElement, Map<String, Object> parentMap, Object data,
                               Object writer, String childNodeName, String encoding, boolean masking, Stack<Integer> indexStack,
                               String includePath, Object rootMap) throws PacketException {
        if (tElement == null) {
            return;
        }
        if (writer == null) {
            return;
        }
        // An OutputStream is wrapped for binary writing, a DOM node or map is written into
        // directly, and any other writer type is rejected.
        DataOutputStream dos = null;
        org.w3c.dom.Node targetNode = null;
        Map<String, Object> targetMap = null;
        if (writer instanceof DataOutputStream) {
            dos = (DataOutputStream) writer;
        } else if (writer instanceof OutputStream) {
            dos = new DataOutputStream((OutputStream) writer);
        } else if (writer instanceof org.w3c.dom.Node) {
            targetNode = (org.w3c.dom.Node) writer;
            // Each Document writer, including those created for XML-format groups, takes the XML
            // version and standalone setting from the active root.
            if (formatElement != null && targetNode instanceof Document) {
                Document document = (Document) targetNode;
                if (!EnUtility.isBlank(formatElement.xmlVersion)) {
                    document.setXmlVersion(formatElement.xmlVersion);
                }
                document.setXmlStandalone(formatElement.xmlStandalone);
            }
        } else if (writer instanceof Map) {
            targetMap = (Map<String, Object>) writer;
        } else {
            throw new PacketException(Messages.getString("PacketHandler.invalidWriter", writer.getClass().getName()),
                    docPath, tElement);
        }
        // isGroup excludes records, so records take no declared length.
        boolean isMap = (tElement instanceof MapFormatElement);
        boolean isGroup = (tElement instanceof GroupFormatElement
                && !(tElement instanceof RecordFormatElement));
        int groupCount = isGroup ? ((GroupFormatElement) tElement).getLength(parentMap, rootMap) : -1;
        int dataCount = 0;
        Object[] maps = null;
        Map<String, Object> defaultMap = null;
        // Null data means zero items. A map is the single item, except for a map element, which
        // iterates its keys. Arrays and collections give their items, and any other type is
        // rejected.
        if (data != null) {
            if (data instanceof Map) {
                if (isMap) {
                    maps = ((Map) data).keySet().toArray();
                    dataCount = maps.length;
                } else {
                    defaultMap = (Map) data;
                    dataCount = 1;
                }
            } else if (data instanceof Object[]) {
                maps = (Object[]) data;
                dataCount = maps.length;
            } else if (data instanceof Collection) {
                maps = ((Collection<?>) data).toArray();
                dataCount = maps.length;
            } else {
                throw new PacketException(Messages.getString("PacketHandler.invalidData", data.getClass().getName()),
                        docPath, tElement);
            }
        }
        // Only binary streams are padded to the declared length, so fixed-size layouts always
        // write the full count. Example: length 3 with one item gives [item, {}, {}], and the
        // padded fields fall back to their defaults or fail if mandatory.
        if (groupCount != -1 && dataCount < groupCount) {
            if (dos != null) {
                dataCount = groupCount;
                if (dataCount > 0) {
                    int aLength = (maps != null ? maps.length : 0);
                    int lenGap = dataCount - aLength;
                    if (lenGap > 0) {
                        Object[] newMaps = new Object[dataCount];
                        if (maps != null) {
                            System.arraycopy(maps, 0, newMaps, 0, aLength);
                        }
                        for (int i = 0; i < lenGap; i++) {
                            newMaps[aLength + i] = new HashMap<>();
                        }
                        maps = newMaps;
                    }
                }
            }
        }
        // These root flags shape how empty groups are emitted and are read once per call.
        boolean arrayTitleSupport = formatElement != null ? formatElement.arrayTitleSupport : false;
        boolean firstElementRequired = formatElement != null ? formatElement.firstElementRequired : false;
        boolean firstElementRequiredIncludeRecord = formatElement != null ? formatElement.firstElementRequiredIncludeRecord
                : false;
        boolean zeroIsSpace = formatElement != null ? formatElement.zeroIsSpace : false;
        boolean unconditionalGroupToList = formatElement != null ? formatElement.unconditionalGroupToList : false;
        Object parentWriter = writer;
        org.w3c.dom.Node oldTargetNode = targetNode;
        Map<String, Object> oldTargetMap = targetMap;
        // A positive declared length wins over the item count even for non-stream writers, where
        // passes beyond the items have no map.
        int loopCount = (groupCount > 0) ? groupCount : dataCount;
        // With firstElementRequired, an empty group is still written once.
        if (isGroup) {
            if (loopCount == 0 && firstElementRequired) {
                loopCount = 1;
            }
        }
        // When firstElementRequiredIncludeRecord is also set, records get the same single pass.
        if (firstElementRequiredIncludeRecord && firstElementRequired) {
            if (tElement instanceof GroupFormatElement) {
                if (loopCount == 0) {
                    loopCount = 1;
                }
            }
        }
        for (int index = 0; index < loopCount; index++) {
            // Each pass starts from the container the caller gave, then builds its own target
            // inside it.
            if (childNodeName != null) {
                writer = parentWriter;
                targetNode = oldTargetNode;
                targetMap = oldTargetMap;
                if (targetNode != null) {
                    Document document = targetNode instanceof Document ? (Document) targetNode
                            : targetNode.getOwnerDocument();
                    // A map element reuses or creates one element named after the group, then adds
                    // one child element per key, named by the key; a blank key is rejected.
                    if (isMap) {
                        Element parent = DataFormatElement.getChildElement(targetNode, childNodeName,
                                ignoreNameSpace);
                        if (parent == null) {
                            parent = document.createElement(childNodeName);
                            targetNode.appendChild(parent);
                        }
                        // Keys that are null or run out become blank and are therefore rejected.
                        String elementName = (maps != null && index < maps.length)
                                ? (maps[index] != null ? maps[index].toString() : "")
                                : "";
                        if (EnUtility.isBlank(elementName)) {
                            throw new PacketException(Messages.getString("PacketHandler.cannotMakeBlankElement"),
                                    docPath, tElement);
                        }
                        Element temp = document.createElement(elementName);
                        parent.appendChild(temp);
                        targetNode = temp;
                        writer = temp;
                    } else {
                        // A DOM group gets one element named after the group for each pass; a
                        // blank name is rejected.
                        if (EnUtility.isBlank(childNodeName)) {
                            throw new PacketException(Messages.getString("PacketHandler.cannotMakeBlankElement"),
                                    docPath, tElement);
                        }
                        Element temp = document.createElement(childNodeName);
                        targetNode.appendChild(temp);
                        targetNode = temp;
                        writer = temp;
                    }
                } else if (targetMap != null) {
                    // A map writer gets a fresh ValueMap per pass. A first item is stored as an
                    // object and a second turns the entry into a list. Example: two rows under
                    // "row" give {"row": m1}, then {"row": [m1, m2]}.
                    Map<String, Object> temp = new ValueMap();
                    Object oldValue = null;
                    if (isMap && EnUtility.isBlank(childNodeName)) {
                        oldValue = targetMap;
                    } else {
                        oldValue = targetMap.get(childNodeName);
                    }
                    // A map element, and with unconditionalGroupToList any group, creates its map
                    // or list container on the first pass, so even one item ends up inside it.
                    if (isMap || (isGroup && unconditionalGroupToList)) {
                        if (index == 0) {
                            if (oldValue == null) {
                                oldValue = isMap ? new ValueMap() : new ValueList();
                                targetMap.put(childNodeName, oldValue);
                            }
                        }
                    }
                    // The new pass map is attached according to what is already stored under the
                    // name: nothing, a list, a map-element container keyed by item, or a single
                    // earlier value that is turned into a list.
                    if (oldValue == null) {
                        targetMap.put(childNodeName, temp);
                    } else if (oldValue instanceof List) {
                        ((List) oldValue).add(temp);
                    } else if (isMap && oldValue instanceof Map) {
                        if (maps != null) {
                            ((Map) oldValue).put(index < maps.length && maps[index] != null ? maps[index].toString() : "", temp);
                        }
                    } else {
                        List<Object> list = new ValueList();
                        list.add(oldValue);
                        list.add(temp);
                        targetMap.put(childNodeName, list);
                    }
                    targetMap = temp;
                    writer = temp;
                }
            }
            // The first pass of map data uses the map itself; other passes use their item, with
            // map elements looking the value up by key. An item that is not a map leaves map null
            // while object keeps it, so an unnamed child can still use it.
            Object object = null;
            Map<String, Object> map = null;
            if (index == 0 && defaultMap != null) {
                map = defaultMap;
            } else {
                if (maps != null) {
                    object = (index < maps.length) ? maps[index] : null;
                }
                if (isMap) {
                    if (data != null) {
                        object = ((Map) data).get(object);
                    }
                }
                map = object != null ? (object instanceof Map ? (Map) object : null) : null;
            }
            FormatElement[] children = tElement.children;
            if (children != null) {
                boolean tagForce = false;
                // With arrayTitleSupport, the first pass is forced only when every enclosing group
                // is also on its first pass, and any pass whose map is not empty is forced too.
                // tagForce is handed to each child's formatValue.
                if (isGroup && arrayTitleSupport) {
                    tagForce = (index == 0);
                    if (tagForce && indexStack != null) {
                        for (int i = 0; i < indexStack.size(); i++) {
                            Integer idxValue = indexStack.get(i);
                            if (idxValue != null && idxValue.intValue() != 0) {
                                tagForce = false;
                                break;
                            }
                        }
                    }
                    if (!tagForce) {
                        if (!isEmpty(map, zeroIsSpace)) {
                            tagForce = true;
                        }
                    }
                }
                // Marks the first pass of a group whose parent map has another non-empty field
                // besides this group's own entry. Example: parent {"id": "7", "rows": [...]} for
                // group "rows" qualifies, while {"id": ""} does not; with zeroIsSpace a 0 also
                // counts as empty.
                boolean notEmptyFirstGroup = (isGroup && index == 0 && parentMap != null && !parentMap.isEmpty());
                if (notEmptyFirstGroup) {
                    Map<String, Object> temp = new HashMap<>();
                    temp.putAll(parentMap);
                    temp.remove(childNodeName);
                    for (Object tKey : temp.keySet().toArray()) {
                        Object tValue = temp.get(tKey);
                        if (isEmpty(tValue, zeroIsSpace)) {
                            temp.remove(tKey);
                        }
                    }
                    if (temp.isEmpty()) {
                        notEmptyFirstGroup = false;
                    }
                }
                // With firstElementRequired, such a first pass also forces its tags.
                if (!tagForce) {
                    if (firstElementRequired && notEmptyFirstGroup) {
                        tagForce = true;
                    }
                }
                // Each child is validated, checked against its condition with the current pass's
                // map, then written.
                for (int i = 0; i < children.length; i++) {
                    FormatElement child = children[i];
                    String validateError = child.getInvalidErrorMessage();
                    if (validateError != null) {
                        throw new PacketException(validateError, docPath, child);
                    }
                    int tagType = child.getTagType();
                    try {
                        if (child.evalCondition(map)) {
                            String name = child.name;
                            Object value = null;
                            // An unnamed child of tag type 13 gets the whole pass map (or item);
                            // other children read their entry by name, and an unnamed child with
                            // no entry falls back to the raw item.
                            if (tagType == 13 && EnUtility.isBlank(name)) {
                                value = (map != null) ? map : object;
                            } else {
                                value = (map != null) ? map.get(name) : object;
                                if (value == null) {
                                    if ("".equals(name)) {
                                        value = object;
                                    }
                                }
                            }
                            Object target = null;
                            if (dos != null) {
                                target = dos;
                            } else if (targetNode != null) {
                                target = targetNode;
                            } else if (targetMap != null) {
                                target = targetMap;
                            }
                            // For tag type 1 a string value counts as missing when empty; it is
                            // trimmed first only when the writer itself is a DataOutputStream.
                            boolean nullValue = (value == null);
                            if (!nullValue) {
                                if (tagType == 1) {
                                    if (value instanceof String) {
                                        String text = (String) value;
                                        if (writer instanceof DataOutputStream) {
                                            text = text.trim();
                                        }
                                        if (text.length() == 0) {
                                            nullValue = true;
                                        }
                                    }
                                }
                            }
                            // A missing value for a mandatory data element stops formatting; a
                            // nullable one takes its default, which may have been copied in from
                            // the outer layout's defaults. Groups and tags receive null unchanged.
                            if (nullValue) {
                                if (child instanceof DataFormatElement) {
                                    DataFormatElement dataFormatElement = (DataFormatElement) child;
                                    if (!dataFormatElement.nullable) {
                                        throw new PacketException(
                                                Messages.getString("PacketHandler.fieldIsNull"), docPath, child);
                                    } else {
                                        value = dataFormatElement.getDefaultValue();
                                    }
                                }
                            }
                            // Data elements write themselves into the current target; groups,
                            // includes and plain tags recurse.
                            try {
                                if (tagType == 1) {
                                    ((StringFormatElement) child).formatValue(target, tagForce, map, rootMap,
                                            value, encoding, masking);
                                } else if (tagType == 15) {
                                    ((ChunkFormatElement) child).formatValue(target, tagForce, map, rootMap, value,
                                            encoding, masking);
                                } else if (tagType == 6) {
                                    ((VarStringFormatElement) child).formatValue(target, tagForce, map, rootMap,
                                            value, encoding, masking);
                                } else if (tagType == 2) {
                                    ((NumberFormatElement) child).formatValue(target, tagForce, map, rootMap, value,
                                            encoding, masking);
                                } else if (tagType == 3) {
                                    ((DateFormatElement) child).formatValue(target, tagForce, map, rootMap, value,
                                            encoding, masking);
                                } else if (tagType == 4) {
                                    ((PrimitiveFormatElement) child).formatValue(target, tagForce, map, rootMap,
                                            value, encoding, masking);
                                } else if (tagType == 5) {
                                    ((BinaryFormatElement) child).formatValue(target, tagForce, map, rootMap, value,
                                            encoding, masking);
                                } else if (tagType == 7) {
                                    ((VarBinaryFormatElement) child).formatValue(target, tagForce, map, rootMap,
                                            value, encoding, masking);
                                } else if (tagType == 11) {
                                    ((BitmapFormatElement) child).formatValue(target, tagForce, map, rootMap, value,
                                            encoding, masking);
                                } else if (tagType == 14) {
                                    ((BitmapCharFormatElement) child).formatValue(target, tagForce, map, rootMap,
                                            value, encoding, masking);
                                } else if (tagType == 8
                                        || tagType == 12
                                        || tagType == 13) {
                                    // A group without a format is written straight into the
                                    // current writer.
                                    GroupFormatElement groupElement = (GroupFormatElement) child;
                                    String format = groupElement.format;
                                    if (EnUtility.isBlank(format)) {
                                        // The current pass index is pushed so nested groups can
                                        // tell, through arrayTitleSupport, whether every enclosing
                                        // group is on its first pass; the finally block pops it
                                        // even on failure.
                                        if (indexStack == null) {
                                            indexStack = new Stack<>();
                                        }
                                        indexStack.push(index);
                                        Map childMap = map;
                                        Object childValue = value;
                                        Object childWriter = writer;
                                        // Streams need no element names, so a nested stream group
                                        // gets no child name.
                                        String groupName = dos != null ? null : name;
                                        try {
                                            formatElement(docPath, groupElement, childMap, childValue, childWriter,
                                                    groupName, encoding, masking, indexStack, includePath, rootMap);
                                            // For xml tag option 2, a null group in a map writer
                                            // still leaves an empty list under its name.
                                            if (groupElement.getXmlTagOption() == 2) {
                                                if (nullValue) {
                                                    if (writer instanceof Map<?, ?>) {
                                                        ((Map<String, Object>) writer).put(groupElement.name,
                                                                new ArrayList<>());
                                                    }
                                                }
                                            }
                                            // Array groups unwrap empty-key entries in map output.
                                            // Example: {"codes": [{"": "A"}, {"": "B"}]} becomes
                                            // {"codes": ["A", "B"]}, and a lone {"": x} becomes x.
                                            if (groupElement.isArray()) {
                                                if (writer instanceof Map) {
                                                    Map<String, Object> writerMap = (Map<String, Object>) writer;
                                                    Object temp = writerMap.get(name);
                                                    if (temp instanceof Map) {
                                                        if (((Map) temp).containsKey("")) {
                                                            writerMap.put(name, ((Map) temp).remove(""));
                                                        }
                                                    } else if (temp instanceof List) {
                                                        List l = (List) temp;
                                                        for (int j = 0; j < l.size(); j++) {
                                                            Object lTemp = l.get(j);
                                                            if (lTemp instanceof Map) {
                                                                if (((Map) lTemp).containsKey("")) {
                                                                    l.set(j, ((Map) lTemp).remove(""));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } finally {
                                            indexStack.pop();
                                        }
                                    } else {
                                        // A formatted group is written into a fresh writer of its
                                        // own kind, turned into text, and that text is written
                                        // through the group's string element, unmasked; an unknown
                                        // format writes null.
                                        String groupValue = null;
                                        // The group creates one element under the new Document,
                                        // and the first child of that element is serialised as the
                                        // text.
                                        if ("XML".equals(format)) {
                                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                                                    .newInstance();
                                            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
                                            Document newWriter = builder.newDocument();
                                            formatElement(docPath, groupElement, map, value, newWriter, name, encoding,
                                                    masking, null, null, rootMap);
                                            if (newWriter.getDocumentElement() != null) {
                                                if (newWriter.getDocumentElement().hasChildNodes()) {
                                                    groupValue = XMLUtility
                                                            .toStringElement(-1,
                                                                    newWriter.getDocumentElement().getChildNodes()
                                                                            .item(0))
                                                            .trim();
                                                }
                                            }
                                        } else if ("JSON".equals(format)) {
                                            // Only the entry the group wrote under its own name is
                                            // serialised to JSON.
                                            Map<String, Object> newWriter = new LinkedHashMap<>();
                                            formatElement(docPath, groupElement, map, value, newWriter, name, encoding,
                                                    masking, null, null, rootMap);
                                            if (newWriter.containsKey(name)) {
                                                groupValue = new Gson().toJson(newWriter.get(name)).trim();
                                            }
                                        } else if ("FORM_DATA".equals(format)) {
                                            URLEncodeObject newWriter = new URLEncodeObject();
                                            formatElement(docPath, groupElement, map, value, newWriter, name, encoding,
                                                    masking, null, null, rootMap);
                                            if (newWriter.containsKey(name)) {
                                                groupValue = URLEncodeObject.format(newWriter.get(name), null,
                                                        newWriter.getSeparator()).trim();
                                            }
                                        } else if ("STREAM".equals(format)) {
                                            // The bytes are turned back into text with the
                                            // platform default encoding.
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            DataOutputStream newWriter = new DataOutputStream(baos);
                                            formatElement(docPath, groupElement, map, value, newWriter, name, encoding,
                                                    masking, null, null, rootMap);
                                            newWriter.close();
                                            groupValue = new String(baos.toByteArray());
                                        }
                                        StringFormatElement stringFormatElement = groupElement.formatValueFormatElement;
                                        if (stringFormatElement != null) {
                                            stringFormatElement.formatValue(target, tagForce, map, rootMap, groupValue,
                                                    encoding, false);
                                        }
                                    }
                                } else if (tagType == 10) {
                                    // An include continues in the same writer with the same parent
                                    // map and current pass map, using the included path as the
                                    // document path for errors.
                                    IncludeFormatElement includeElement = (IncludeFormatElement) child;
                                    String path = includeElement.path;
                                    if (EnUtility.isBlank(path)) {
                                        throw new Exception(
                                                Messages.getString("PacketHandler.pathIsNull", name));
                                    }
                                    // Nested include names form a slash path, such as
                                    // "outer/inner", which becomes the prefix for default lookups
                                    // in makeFormat.
                                    String newElementPath = EnUtility.isBlank(includePath) ? includeElement.name
                                            : (includePath + "/" + includeElement.name);
                                    RootFormatElement iRoot = null;
                                    try {
                                        // Reading failures of the included layout become a
                                        // PacketException pointing at the include element.
                                        iRoot = makeFormat(path, newElementPath);
                                    } catch (IOException e) {
                                        throw new PacketException(e.getMessage(), docPath, child, e);
                                    }
                                    formatElement(path, iRoot, parentMap, map, writer, null, encoding, masking,
                                            indexStack, newElementPath, rootMap);
                                } else if (tagType == 9) {
                                    // A plain tag gets a new element or a new map under its name
                                    // (any earlier entry with that name is replaced); streams
                                    // continue on the same writer.
                                    TagFormatElement tagElement = (TagFormatElement) child;
                                    Object newWriter = writer;
                                    if (targetNode != null) {
                                        Document document = targetNode instanceof Document
                                                ? (Document) targetNode
                                                : targetNode.getOwnerDocument();
                                        Element temp = document.createElement(name);
                                        targetNode.appendChild(temp);
                                        newWriter = temp;
                                    } else if (targetMap != null) {
                                        Map<String, Object> temp = new LinkedHashMap<>();
                                        targetMap.put(name, temp);
                                        newWriter = temp;
                                    }
                                    // The tag's children read from the same pass map, so their
                                    // fields are siblings of the tag's own fields in the data.
                                    formatElement(docPath, tagElement, parentMap, map, newWriter, null, encoding, masking,
                                            indexStack, includePath, rootMap);

                                    // After the children are written, the tag gets a final pass
                                    // over its container within the parent writer.
                                    tagElement.tagProcessing(writer, name, newWriter, unconditionalGroupToList);
                                } else {
                                    throw new PacketException(
                                            Messages.getString("PacketHandler.unknownElement", child.getTagName()),
                                            docPath, child);
                                }
                            } catch (NumberFormatException e) {
                                // A value that cannot be read as a number is reported together
                                // with the offending value.
                                throw new PacketException(
                                        Messages.getString("PacketHandler.numberFormatError", value), docPath, child);
                            }
                        }
                    } catch (PacketException e) {
                        throw e;
                    } catch (Exception e) {
                        // PacketExceptions pass through as they are; any other failure is wrapped
                        // and tied to the child being written.
                        throw new PacketException(Messages.getString("packetFormatError"), docPath, child, e);
                    }
                }
                // Each pass's container gets the same final pass as plain tags, except when a
                // required first element was forced by a non-empty parent.
                if (childNodeName != null) {
                    if (firstElementRequired && notEmptyFirstGroup) {
                    } else {
                        tElement.tagProcessing(parentWriter, childNodeName, writer, unconditionalGroupToList);
                    }
                }
            }
        }
    }

    /**
     * Recursive emptiness test used for tag forcing. Null, a text of length 0, containers whose
     * members are all empty and nodes with no attributes and only empty children are empty. A
     * number is empty only when it is 0 and zeroIsSpace is set. Example: {"a": "", "b": [0]} is
     * empty with zeroIsSpace and not empty without it.
     */
    @SuppressWarnings("unchecked")
    public static boolean isEmpty(Object object, boolean zeroIsSpace) {
        if (object == null) {
            return true;
        } else if (object instanceof org.w3c.dom.Node) {
            // Any attribute makes a node non-empty regardless of its content.
            org.w3c.dom.Node node = (org.w3c.dom.Node) object;
            NamedNodeMap attrMap = node.getAttributes();
            if (attrMap != null && attrMap.getLength() > 0) {
                return false;
            }
            NodeList nodeList = node.getChildNodes();
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    if (!isEmpty(nodeList.item(i), zeroIsSpace)) {
                        return false;
                    }
                }
                return true;
            }
        } else if (object instanceof Map) {
            Map map = (Map) object;
            Object[] keys = map.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                if (!isEmpty(map.get(keys[i]), zeroIsSpace)) {
                    return false;
                }
            }
            return true;
        } else if (object instanceof Collection) {
            Collection collection = (Collection) object;
            Object[] objects = collection.toArray();
            for (int i = 0; i < objects.length; i++) {
                if (!isEmpty(objects[i], zeroIsSpace)) {
                    return false;
                }
            }
            return true;
        } else if (object instanceof Object[]) {
            Object[] objects = (Object[]) object;
            for (int i = 0; i < objects.length; i++) {
                if (!isEmpty(objects[i], zeroIsSpace)) {
                    return false;
                }
            }
            return true;
        } else if (object instanceof Number) {
            // Numbers are compared as doubles, so 0, 0L and 0.0 are treated alike.
            double number = ((Number) object).doubleValue();
            if (!zeroIsSpace || number != 0.0) {
                return false;
            }
        } else { //String
            // Any other object is judged by its toString text.
            String text = object.toString();
            if (text.length() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the active root, or null when no layout is loaded.
     */
    public RootFormatElement getFormatElement() {
        return formatElement;
    }

    /**
     * Swaps the active root without touching the cache or documentPath.
     */
    public void setFormatElement(RootFormatElement formatElement) {
        this.formatElement = formatElement;
    }

    /**
     * The CDATA text taken from the layout's description element.
     */
    public String getDescription() {
        return formatElement != null ? formatElement.description : null;
    }

    /**
     * Only layouts already loaded are known here; an unknown path gives an empty array.
     */
    public FormatElement[] getFieldMetadata(String path) {
        RootFormatElement root = subFormatTable.get(path);
        if (root != null) {
            return root.getChildren();
        }
        return new FormatElement[0];
    }

    /**
     * Name-to-expression pairs from the layout's mapping element, in document order.
     */
    public Map<String, String> getMappingTable() {
        return formatElement != null ? formatElement.mappingTable : null;
    }

    /**
     * Path-to-value pairs from the layout's defaults element, the source for include defaults.
     */
    public Map<String, String> getDefaults() {
        return formatElement != null ? formatElement.defaults : null;
    }

    /**
     * Null when there is no layout, no mapping table or no entry for the name.
     */
    public String getMappingExpression(String name) {
        Map<String, String> mappingTable = getMappingTable();
        return (mappingTable != null) ? mappingTable.get(name) : null;
    }

    /**
     * Alias for the superclass's etc description.
     */
    public String getPacketDesc() {
        return getEtcDescription();
    }

    /**
     * Stores the text through the superclass's etc description.
     */
    public void setPacketDesc(String etc) {
        setEtcDescription(etc);
    }

    /**
     * Applies each rule by evaluating a source expression against srcMap and writing the result
     * into map under the target name. Names and expressions containing indexed variables are
     * expanded into several concrete pairs. Returns true if at least one assignment ran; null or
     * empty rules return false at once.
     */
    public boolean mapping(MappingRule[] rules, final Map<String, Object> srcMap, final Map<String, Object> map,
                           KeyWordTable keywordTable) throws Exception {
        if (rules == null || rules.length == 0) {
            return false;
        }
        // Debug output is decided once from the context logger and guards all logging below.
        ILogger logger = BaseLogger.getContextLogger();
        boolean debug = (logger != null && logger.isDebug());
        long eTime = System.currentTimeMillis();

        boolean mapped = false;
        for (MappingRule rule : rules) {
            String target = rule.getName();
            String source = rule.getValue();
            if (target == null || source == null) continue;

            // When the target name needs no expansion, makeObjectIndex returns null and the name
            // is used as it stands; otherwise it yields getLength() concrete names.
            ObjectIndex targetNameIndex = ObjectIndex.makeObjectIndex(target, formatElement, map);
            String[] targetVariables = null;
            if (targetNameIndex != null) {
                int len = targetNameIndex.getLength();
                targetVariables = new String[len];
                for (int k = 0; k < len; k++) {
                    targetVariables[k] = targetNameIndex.getResult(k);
                }
                if (debug) {
                    StringBuffer logBuffer = new StringBuffer();
                    for (int m = 0; m < len; m++) {
                        logBuffer.append("[(").append(m).append(")").append(targetVariables[m]).append("]");
                    }
                    logger.debug(Messages.getString("PacketHandler.mappingFieldConvert", target, logBuffer.toString()));
                }
            } else {
                targetVariables = new String[]{target};
            }

            String condition = rule.getCondition();
            ExpressionResolver[] sourceExpressions = null;
            ExpressionResolver[] conditionExpressions = null;
            // Source and condition texts are expanded against the source map; makeExpressions
            // returns null when nothing needs expanding, and the rule's own expressions are used
            // instead.
            if (targetVariables.length > 0) {
                if (!EnUtility.isBlank(source)) {
                    sourceExpressions = makeExpressions(source, srcMap, keywordTable);
                }
                if (!EnUtility.isBlank(condition)) {
                    conditionExpressions = makeExpressions(condition, srcMap, keywordTable);
                }
            }
            if (sourceExpressions == null) {
                sourceExpressions = new ExpressionResolver[]{rule.getValueExpression()};
            }
            if (conditionExpressions == null) {
                conditionExpressions = new ExpressionResolver[]{rule.getConditionExpression()};
            }
            // A condition exists only if at least one expression is non-null.
            boolean conditionExist = false;
            for (ExpressionResolver exp : conditionExpressions) {
                if (exp != null) {
                    conditionExist = true;
                    break;
                }
            }
            int sourceCount = sourceExpressions.length;
            int conditionCount = conditionExpressions.length;
            int targetCount = targetVariables.length;

            if (debug) {
                logger.debug(Messages.getString("PacketHandler.varCount", rule.toString(), sourceCount,
                        conditionExist ? conditionCount : 0, targetCount));
            }
            // Several conditions must match the number of sources one for one; a single condition
            // is shared by every pair.
            if (conditionExist && conditionCount > 1 && conditionCount != sourceCount) {
                throw new Exception(Messages.getString("PacketHandler.invalidConditionCount", condition));
            }

            // Targets and sources are paired by position and the shorter side decides. Example: 3
            // targets and 2 sources give 2 assignments.
            ArrayList<MappingRule> ruleList = new ArrayList<>();
            for (int k = 0; k < targetCount; k++) {
                if (k >= sourceCount) break;
                ruleList.add(
                        new MappingRule(targetVariables[k], sourceExpressions[k],
                                conditionCount > 1 ? conditionExpressions[k] : conditionExpressions[0]));
            }

            for (int k = 0; k < ruleList.size(); k++) {
                MappingRule r = ruleList.get(k);
                ExpressionResolver exp = r.getValueExpression();
                ExpressionResolver conditionExp = r.getConditionExpression();
                // A false condition skips only its own pair; the other pairs still run.
                if (conditionExp != null) {
                    if (!conditionExp.evaluateBoolean(srcMap)) {
                        if (debug) {
                            logger.debug(Messages.getString("PacketHandler.mappingSkiped", k, r,
                                    conditionExp.getExpression()));
                        }
                        continue;
                    }
                }
                // A rule without a value expression writes null.
                Object object = exp != null ? exp.evaluate(srcMap) : null;
                // The name may address nested fields, which are reached or created inside the
                // target map.
                EnBeanUtility.setFieldValueDrillDown(map, r.getName(), object, true);
                mapped = true;

                if (debug) {
                    logger.debug(Messages.getString("PacketHandler.mappingExecuted", k,
                            exp != null ? exp.getExpression() : "", object, r.getName()));
                }
            }
        }
        if (mapped) {
            if (debug) {
                logger.debug(Messages.getString("PacketHandler.mappingDone",
                        EnUtility.time2String(System.currentTimeMillis() - eTime, true), map));
            }
        }
        return mapped;
    }

    /**
     * Expands a text containing indexed variables into one expression per index. Every variable
     * token that is not a keyword gets an ObjectIndex; the longest fixes the count, the others
     * must stretch to it or an exception names the variable. Null is returned when no token needs
     * expanding.
     */
    private ExpressionResolver[] makeExpressions(String text, Map<String, Object> map, KeyWordTable keywordTable)
            throws Exception {
        ExpressionResolver[] results = null;
        ILogger logger = BaseLogger.getContextLogger();
        boolean debug = (logger != null && logger.isDebug());

        // Tokens are read against the keyword table so keywords are never treated as variables.
        Tokenizer tokenizer = new Tokenizer(text, keywordTable);
        int tc = tokenizer.countTokens();

        List<ObjectIndex> list = new ArrayList<>();
        for (int j = 0; j < tc; j++) {
            Token token = tokenizer.getToken(j);
            if (!token.isVariableWord()) continue;
            if (token.isKeyWord()) continue;

            ObjectIndex index = ObjectIndex.makeObjectIndex(token.getValue(), null, map);
            if (index != null) {
                token.putEtcData("index", index);
                list.add(index);
            }
        }

        // On equal lengths the first index found stays the longest.
        if (!list.isEmpty()) {
            ObjectIndex longest = null;
            for (ObjectIndex index : list) {
                if (longest == null) {
                    longest = index;
                } else {
                    int l1 = longest.getLength();
                    int l2 = index.getLength();
                    if (l1 < l2) {
                        longest = index;
                    }
                }
            }
            for (ObjectIndex index : list) {
                if (longest != index) {
                    if (!longest.makeSameLength(index)) {
                        throw new Exception(Messages.getString("PacketHandler.invalidArrayIndex", index.variable));
                    }
                }
            }
            int maxLength = longest.getLength();
            ExpressionResolver[] expressions = new ExpressionResolver[maxLength];
            StringBuffer logBuffer = debug ? new StringBuffer() : null;
            // For each index the tokens are joined again, with every indexed variable replaced by
            // its i-th concrete name and other tokens copied as written.
            for (int i = 0; i < maxLength; i++) {
                StringBuffer buffer = new StringBuffer();
                for (int j = 0; j < tc; j++) {
                    Token token = tokenizer.getToken(j);
                    ObjectIndex index = (ObjectIndex) token.getEtcData("index");
                    if (index == null) {
                        buffer.append(token.getValue());
                    } else {
                        buffer.append(index.getResult(i));
                    }
                }
                String exp = buffer.toString();
                expressions[i] = new ExpressionResolver(exp, keywordTable);
                if (debug) {
                    logBuffer.append("[(").append(i).append(")").append(exp).append("]");
                }
            }
            results = expressions;
            if (debug) {
                logger.debug(Messages.getString("PacketHandler.mappingValueConvert",
                        text, logBuffer));
            }
        }
        return results;
    }

    /**
     * Returns the listener that parseElement reports to, or null.
     */
    public ParseListener getParseListener() {
        return parseListener;
    }

    /**
     * Setting a listener makes later parses compute element paths and send field and group events.
     */
    public void setParseListener(ParseListener parseListener) {
        this.parseListener = parseListener;
    }

    /**
     * Returns a structural copy of the layout: includes are inlined, plain tags are flattened into
     * their parent, groups keep their nesting, and each data element is a fresh instance carrying
     * only its name.
     */
    public RootFormatElement getDataFormatLayout() throws Exception {
        if (formatElement == null) return null;
        RootFormatElement newRoot = new RootFormatElement();
        copy(formatElement, newRoot);
        done(newRoot);
        return newRoot;
    }

    /**
     * Fills target from source depth first; an include with a blank path stops the copy with an
     * exception.
     */
    private void copy(TagFormatElement source, TagFormatElement target) throws Exception {
        int cc = source.getChildCount();
        for (int i = 0; i < cc; i++) {
            FormatElement child = source.getChild(i);
            // The included layout's children are copied into the current target, so the include
            // adds no level of its own.
            if (child instanceof IncludeFormatElement) {
                IncludeFormatElement includeElement = (IncludeFormatElement) child;
                String path = includeElement.path;
                if (EnUtility.isBlank(path)) throw new Exception(Messages.getString("PacketHandler.pathIsNull", child.name));

                RootFormatElement ele = makeFormat(path);
                copy(ele, target);
            } else if (child instanceof GroupFormatElement) {
                // A group is recreated with only its name, then its own children are copied into
                // it.
                GroupFormatElement group = (GroupFormatElement) child.newInstance();
                group.name = child.name;
                target.addChild(group);
                copy((TagFormatElement) child, group);
            } else if (child instanceof TagFormatElement) {
                // A plain tag's children are copied straight into the current target.
                copy((TagFormatElement) child, target);
            } else {
                // Data elements keep only their type and name; other attributes of the original
                // are not carried over.
                FormatElement ele = child.newInstance();
                ele.name = child.name;
                target.addChild(ele);
            }
        }
    }

    /**
     * Calls addDone on the target and then on every nested group, the only child type that still
     * has children after copy.
     */
    private void done(TagFormatElement target) {
        target.addDone();
        int cc = target.getChildCount();
        for (int i = 0; i < cc; i++) {
            FormatElement child = target.getChild(i);
            if (child instanceof GroupFormatElement) {
                done((GroupFormatElement) child);
            }
        }
    }

    /**
     * Returns whether DOM child lookups ignore namespaces.
     */
    public boolean isIgnoreNameSpace() {
        return ignoreNameSpace;
    }

    /**
     * Affects DOM element lookups in later parse and format calls.
     */
    public void setIgnoreNameSpace(boolean ignoreNameSpace) {
        this.ignoreNameSpace = ignoreNameSpace;
    }

    /**
     * Sets the empty-tag style formatXml uses; with no layout loaded nothing is stored.
     */
    public void setXmlSelfClosing(boolean value) {
        RootFormatElement root = getFormatElement();
        if (root != null) {
            root.selfClosing = value;
        }
    }

    /**
     * False when no layout is loaded.
     */
    public boolean isXmlSelfClosing() {
        RootFormatElement root = getFormatElement();
        if (root != null) {
            return root.selfClosing;
        } else {
            return false;
        }
    }

    /**
     * .pck 때문에
     */
    public static final String getPath(String path) {
        // Blank paths are returned as given.
        if (EnUtility.isBlank(path)) return path;
        // Any dot anywhere counts, not only an extension. Example: "a/b" becomes "a/b.pck", but
        // "a.v2/b" is left unchanged because of the dot in the directory name.
        int idx = path.lastIndexOf('.');
        if (idx != -1) {
            return path;
        } else {
            return path + SUFFIX;
        }
    }

}
