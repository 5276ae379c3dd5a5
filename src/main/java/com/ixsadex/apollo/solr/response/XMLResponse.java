/*
 * Wraps a parsed Solr XML reply as a DOM Document and answers the AbstractResponse operations on
 * it. Reads use the inherited JXPath context with fixed paths under /response, or walk child
 * elements matched by their name attribute. Writes build new elements with toElement and swap them
 * in with replaceChild, or append them. toValue and toElement convert between element trees and
 * Java maps, lists and scalars, so a section read, changed and written back keeps its shape. The
 * DOM is changed in place, and write serializes its current state.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Solr's XML reply, read and rewritten through its DOM. Named lists ({@code lst}, {@code doc}) read
 * as maps, {@code arr} as lists and typed elements ({@code str}, {@code int}, {@code long},
 * {@code float}, {@code double}, {@code bool}, {@code date}, {@code null}) as Java values; written
 * values get the element type of their Java type.
 */
public class XMLResponse extends QueryableResponse {
  private static final String HEADER = "/response/lst[@name='responseHeader']";
  private static final String GROUPED = "/response/lst[@name='grouped']";

  /**
   * The JXPath context wraps this same document, so later queries see changes made through the
   * DOM.
   */
  private final Document document;
  /**
   * Not used for parsing, since the body arrives as a String; it sets the output encoding in write
   * and the charset reported by getContentCharset and getMediaType.
   */
  private final Charset charset;

  public XMLResponse(Document document, Charset charset) {
    super(JXPathContext.newContext(document));
    this.document = document;
    this.charset = charset;
  }

  public static XMLResponse create(String body, Charset charset) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    // fails on malformed XML without printing to stderr
    builder.setErrorHandler(new DefaultHandler());
    Document document = builder.parse(new InputSource(new StringReader(body)));
    // A well-formed body whose root is any other element, such as an HTML error page, is rejected
    // here.
    if (!"response".equals(document.getDocumentElement().getTagName())) {
      throw new IOException("Not a Solr XML reply: root element is " + document.getDocumentElement().getTagName());
    }
    return new XMLResponse(document, charset);
  }

  @Override
  public void write(OutputStream os) throws IOException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The encoding goes both into the XML declaration and into how the bytes are written.
      transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
      transformer.transform(new DOMSource(document), new StreamResult(os));
    } catch (Exception e) {
      throw new IOException("Cannot write XML reply", e);
    }
  }

  @Override
  public Document getUnderlyingObject() {
    return document;
  }

  @Override
  public Optional<String> getContentType() {
    return Optional.of(MediaType.APPLICATION_XML);
  }

  @Override
  public Optional<String> getContentCharset() {
    return Optional.of(charset.name());
  }

  @Override
  public Optional<MediaType> getMediaType() {
    // For example, UTF-8 gives application/xml;charset=UTF-8.
    return Optional.of(new MediaType("application", "xml", Collections.singletonMap("charset", charset.name())));
  }

  @Override
  public void appendString(String name, String value) {
    // On a reply with no fusion section, appendString("a", "b") adds <lst name="fusion"><str
    // name="a">b</str></lst> at the end of the root.
    fusion().appendChild(toElement("str", name, value));
  }

  @Override
  public void appendStringList(String name, List<String> values) {
    // Each item becomes an unnamed child tagged by its Java type, so a string becomes a str
    // element.
    fusion().appendChild(toElement("arr", name, values));
  }

  @Override
  public void appendMultiMap(String name, MultivaluedMap<String, String> params) {
    // Each key's value list becomes a named arr of str elements: {k: [v]} becomes <lst name><arr
    // name="k"><str>v</str></arr></lst>.
    fusion().appendChild(toElement("lst", name, params));
  }

  @Override
  public Optional<Long> getQTime() {
    // The element may have any tag; its text reads as a string, which castToLong parses. The
    // result is absent when there is no header or no QTime.
    return OptionalUtils.castToLong(query(HEADER + "/*[@name='QTime']"));
  }

  @Override
  public Optional<Long> getTotalTime() {
    return OptionalUtils.castToLong(query(HEADER + "/*[@name='totalTime']"));
  }

  @Override
  public boolean setTotalTime(Long time) {
    Preconditions.checkNotNull(time);
    // Any existing totalTime element is replaced by a long element, whatever its old tag. Without
    // a header this returns false.
    return replaceChild(header(), toElement("long", "totalTime", time));
  }

  @Override
  public Optional<Long> getNumFound() {
    // Plain replies carry numFound on the main result. Grouped replies have no main result, so the
    // first group field's int matches count is used instead.
    Optional<Object> numFound = query("/response/result[@name='response']/@numFound");
    if (!numFound.isPresent()) {
      numFound = query(GROUPED + "/lst/int[@name='matches']");
    }
    return OptionalUtils.castToLong(numFound);
  }

  @Override
  public void setNumFound(Long numFound) {
    Preconditions.checkNotNull(numFound);
    // result() creates the main result when it is missing, so on a grouped reply this adds an
    // empty result list.
    result().setAttribute("numFound", numFound.toString());
  }

  @Override
  public Optional<Long> getStart() {
    return OptionalUtils.castToLong(query("/response/result[@name='response']/@start"));
  }

  @Override
  public void setStart(Long start) {
    Preconditions.checkNotNull(start);
    result().setAttribute("start", start.toString());
  }

  @Override
  public Map<String, Object> getResponseHeaderParams() {
    // Returns an empty map when there is no header or no params. Otherwise it returns a map newly
    // built from the DOM, so changes to it take effect only through updateResponseHeaderParams.
    Element params = header() == null ? null : child(header(), "params");
    if (params == null) {
      return Maps.newHashMap();
    }
    return (Map<String, Object>) toValue(params);
  }

  @Override
  public boolean updateResponseHeaderParams(Map<String, Object> params) {
    Preconditions.checkNotNull(params);
    // The whole params element is replaced. Values get tags by their Java type, so an Integer read
    // from an int is written back as int.
    return replaceChild(header(), toElement("lst", "params", params));
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValues() {
    // child finds the result element by its name attribute "response". With no such element the
    // list is empty.
    return docs(child(document.getDocumentElement(), "response"));
  }

  @Override
  protected void updateDocumentFieldValues(List<Map<String, Object>> updatedDocumentFieldValues) {
    Preconditions.checkNotNull(updatedDocumentFieldValues);
    // Only the doc elements change; numFound and start keep their old values unless set
    // separately.
    replaceDocs(result(), updatedDocumentFieldValues);
  }

  @Override
  public boolean isGrouped() {
    // Grouping is detected only by the presence of a grouped section under the root.
    return child(document.getDocumentElement(), "grouped") != null;
  }

  @Override
  public List<String> getGroupValues() {
    // Lists one value per group, over all group fields in document order, each converted with
    // String.valueOf.
    return iterate(GROUPED + "/lst/arr[@name='groups']/lst/*[@name='groupValue']");
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValuesForGroupValue(String groupValue) {
    // An unknown group value reads as an empty list, but updating it throws.
    return docs(doclist(groupValue));
  }

  @Override
  protected void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String, Object>> updatedDocumentFieldValues) {
    Preconditions.checkNotNull(updatedDocumentFieldValues);
    Element doclist = doclist(groupValue);
    if (doclist == null) {
      throw new IllegalArgumentException("Could not update docs for groupValue=" + groupValue + ", cannot update docs for groupValue that does not exist");
    }
    replaceDocs(doclist, updatedDocumentFieldValues);
  }

  @Override
  public Map<String, Map<String, Object>> getHighlighting() {
    // An empty map when the section is missing. Children are cast without checks, so each is
    // expected to be a named list.
    return section("highlighting");
  }

  @Override
  public void updateHighlighting(Map<String, Map<String, Object>> highlighting) {
    Preconditions.checkNotNull(highlighting);
    // The root is never null here, so the section is always written, at the end of the root when
    // it was missing.
    replaceChild(document.getDocumentElement(), toElement("lst", "highlighting", highlighting));
  }

  @Override
  public Map<String, Map<String, Object>> getFacets() {
    return section("facet_counts");
  }

  @Override
  public void updateFacets(Map<String, Map<String, Object>> facets) {
    Preconditions.checkNotNull(facets);
    replaceChild(document.getDocumentElement(), toElement("lst", "facet_counts", facets));
  }

  private Element header() {
    return child(document.getDocumentElement(), "responseHeader");
  }

  /**
   * Created at the end of the root on the first append and reused by later appends.
   */
  private Element fusion() {
    Element fusion = child(document.getDocumentElement(), "fusion");
    if (fusion == null) {
      fusion = toElement("lst", "fusion", Collections.emptyMap());
      document.getDocumentElement().appendChild(fusion);
    }
    return fusion;
  }

  /**
   * The main result list, created empty when the reply has none.
   */
  private Element result() {
    Element result = child(document.getDocumentElement(), "response");
    if (result == null) {
      // The new list starts with numFound and start at 0, the values that match its empty content.
      result = document.createElement("result");
      result.setAttribute("name", "response");
      result.setAttribute("numFound", "0");
      result.setAttribute("start", "0");
      document.getDocumentElement().appendChild(result);
    }
    return result;
  }

  private Element doclist(String groupValue) {
    // The variable is declared on the shared context on each call, and the match compares the
    // groupValue element's text as a string. For example, "books" selects the doclist of the group
    // whose groupValue text is books.
    jxPathContext.getVariables().declareVariable("groupValue", groupValue);
    return (Element) jxPathContext.selectSingleNode(GROUPED + "/lst/arr[@name='groups']/lst[*[@name='groupValue']=$groupValue]/result[@name='doclist']");
  }

  private Map<String, Map<String, Object>> section(String name) {
    Element section = child(document.getDocumentElement(), name);
    return section == null ? Maps.newHashMap() : (Map<String, Map<String, Object>>) toValue(section);
  }

  private static List<Map<String, Object>> docs(Element result) {
    List<Map<String, Object>> docs = new ArrayList<>();
    // Every element child becomes a map; in Solr's XML these are the doc elements.
    for (Element doc : result == null ? Collections.<Element>emptyList() : children(result)) {
      docs.add((Map<String, Object>) toValue(doc));
    }
    return docs;
  }

  private void replaceDocs(Element result, List<Map<String, Object>> docs) {
    // children returns a new list, so removing nodes while looping skips none. Only element
    // children are removed; whitespace text nodes stay.
    for (Element doc : children(result)) {
      result.removeChild(doc);
    }
    for (Map<String, Object> doc : docs) {
      // Documents are written without a name attribute, as in Solr's own result lists.
      result.appendChild(toElement("doc", null, doc));
    }
  }

  /**
   * Puts element in place of parent's child of the same name, or appends it; false when there is
   * no parent.
   */
  private static boolean replaceChild(Element parent, Element element) {
    if (parent == null) {
      return false;
    }
    // Matching uses the name attribute only and ignores the tag, so an old element of another type
    // is still replaced.
    Element old = child(parent, element.getAttribute("name"));
    if (old != null) {
      parent.replaceChild(element, old);
    } else {
      parent.appendChild(element);
    }
    return true;
  }

  private static Element child(Element parent, String name) {
    for (Element child : children(parent)) {
      // The DOM returns an empty string for a missing attribute, so unnamed children never match a
      // non-empty name. The first match wins.
      if (name.equals(child.getAttribute("name"))) {
        return child;
      }
    }
    return null;
  }

  private static List<Element> children(Element parent) {
    List<Element> children = new ArrayList<>();
    // Only element nodes are kept; text, whitespace and comment nodes are skipped.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        children.add((Element) n);
      }
    }
    return children;
  }

  private static Object toValue(Element e) {
    // Text is trimmed before the typed parses. Malformed numbers throw NumberFormatException, and
    // a date not in ISO-8601 UTC form makes Instant.parse throw.
    String text = e.getTextContent().trim();
    switch (e.getTagName()) {
      case "lst":
      case "doc":
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : children(e)) {
          // Keys come from the name attribute. A repeated name keeps the last value, and a missing
          // name becomes the key "".
          map.put(child.getAttribute("name"), toValue(child));
        }
        return map;
      case "arr":
        List<Object> list = new ArrayList<>();
        for (Element child : children(e)) {
          list.add(toValue(child));
        }
        return list;
      case "int":
        return Integer.valueOf(text);
      case "long":
        return Long.valueOf(text);
      case "float":
        return Float.valueOf(text);
      case "double":
        return Double.valueOf(text);
      case "bool":
        return Boolean.valueOf(text);
      case "date":
        return Date.from(Instant.parse(text));
      case "null":
        return null;
      default:
        // str and any unknown tag keep their text untrimmed.
        return e.getTextContent();
    }
  }

  /**
   * The name is null for list items and documents. The element is created in this document but is
   * not attached until the caller appends it.
   */
  private Element toElement(String tag, String name, Object value) {
    Element e = document.createElement(tag);
    if (name != null) {
      e.setAttribute("name", name);
    }
    if (value instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Keys become strings through String.valueOf, and each entry's tag is chosen from its
        // value's type.
        e.appendChild(toElement(tagOf(entry.getValue()), String.valueOf(entry.getKey()), entry.getValue()));
      }
    } else if (value instanceof Collection) {
      for (Object item : (Collection<?>) value) {
        e.appendChild(toElement(tagOf(item), null, item));
      }
    } else if (value instanceof Date) {
      // Dates are written with Instant.toString, the form toValue parses back.
      e.setTextContent(((Date) value).toInstant().toString());
    } else if (value != null) {
      // A null value leaves the element empty; tagOf names it null, and toValue reads it back as
      // null.
      e.setTextContent(value.toString());
    }
    return e;
  }

  private static String tagOf(Object value) {
    if (value == null) {
      return "null";
    } else if (value instanceof Map) {
      return "lst";
    } else if (value instanceof Collection) {
      return "arr";
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return "int";
    } else if (value instanceof Long) {
      return "long";
    } else if (value instanceof Float) {
      return "float";
    } else if (value instanceof Number) {
      return "double";
    } else if (value instanceof Boolean) {
      return "bool";
    } else if (value instanceof Date) {
      return "date";
    }
    // Strings and every type not listed above are written as text through toString.
    return "str";
  }
}
