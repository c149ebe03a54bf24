/*
 * Round-trips edge labels through the GraphML label serializer and deserializer. A label is
 * written inside a graphml root element, parsed back onto a new edge of the same shape, and
 * compared with the original by text, model, model parameter, placement descriptor and box.
 * Writing needs the label serializer and the serializers for placement descriptors and the smart,
 * rotated slider and rotated discrete models on one write context. Reading needs the matching
 * deserializers and, for an attached label, the edge as current object with its realizer under
 * CURRENT_EDGE_REALIZER. Further tests cover empty text, detached labels, items no handler takes,
 * insets and a configuration factory.
 */
package y.io.graphml.graph2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import y.base.Edge;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.io.gml.EdgeLabelGraphicsEncoder;
import y.io.gml.LabelGraphicsParser;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.EdgeLabelCandidate;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.SmartEdgeLabelModel;

public class EdgeLabelIOTest {
  /**
   * Namespace bound to the y prefix in the hand-written XML of the unknown-elements test.
   */
  static final String Y = "http://www.yworks.com/xml/graphml";
  static final double EPS = 1e-9;

  /** An edge from (0,0) over a bend at (150,-80) to (300,100) in a new graph. */
  static Edge edge() {
    // Each call makes its own Graph2D, so labels from different calls never share an edge.
    Graph2D g = new Graph2D();
    Edge e = g.createEdge(g.createNode(0, 0), g.createNode(300, 100));
    g.getRealizer(e).addPoint(150, -80);
    return e;
  }

  static EdgeLabel label(Edge e, String text) {
    EdgeRealizer er = ((Graph2D) e.getGraph()).getRealizer(e);
    // The label is added to the realizer of the given edge, so its owner and box come from that
    // edge.
    EdgeLabel l = er.createEdgeLabel();
    er.addLabel(l);
    l.setText(text);
    return l;
  }

  static GraphMLWriteContext writeContext(XmlWriter w) {
    GraphMLWriteContext ctx = new GraphMLWriteContext(w);
    ctx.addSerializationHandler(new EdgeLabelSerializer());
    ctx.addSerializationHandler(new EdgeLabelSerializer.PreferredPlacementDescriptorSerializer());
    ctx.addSerializationHandler(new EdgeLabelSerializer.SmartEdgeLabelModelSerializer());
    ctx.addSerializationHandler(new EdgeLabelSerializer.RotatedSliderEdgeLabelModelSerializer());
    ctx.addSerializationHandler(new EdgeLabelSerializer.RotatedDiscreteEdgeLabelModelSerializer());
    return ctx;
  }

  static String write(EdgeLabel l) throws Exception {
    XmlWriter w = new XmlWriter();
    // Because the label is serialized inside a root element, the written text is one document, and
    // the label element is the first significant child of its root.
    w.writeStartElement("graphml", "http://graphml.graphdrawing.org/xmlns");
    writeContext(w).serialize(l);
    w.writeEndElement();
    StringWriter out = new StringWriter();
    w.write(out);
    return out.toString();
  }

  static GraphMLParseContext parseContext(Edge e) {
    // Without an edge, the context gets an empty Graph2D and no current object, so the label is
    // read detached.
    GraphMLParseContext ctx = new GraphMLParseContext(e == null ? new Graph2D() : e.getGraph());
    ctx.addDeserializationHandler(new EdgeLabelDeserializer());
    ctx.addDeserializationHandler(new EdgeLabelDeserializer.PreferredPlacementDescriptorDeserializer());
    ctx.addDeserializationHandler(new EdgeLabelDeserializer.SmartEdgeLabelModelDeserializer());
    ctx.addDeserializationHandler(new EdgeLabelDeserializer.RotatedSliderEdgeLabelModelDeserializer());
    ctx.addDeserializationHandler(new EdgeLabelDeserializer.RotatedDiscreteEdgeLabelModelDeserializer());
    if (e != null) {
      // The edge as current object, together with its realizer under CURRENT_EDGE_REALIZER, tells
      // the deserializer where to add the read label.
      ctx.pushCurrentObject(e);
      ctx.setDeserializationProperty(AbstractEdgeRealizerSerializer.CURRENT_EDGE_REALIZER, ((Graph2D) e.getGraph()).getRealizer(e));
    }
    return ctx;
  }

  static Node firstElement(String xml) throws Exception {
    Document doc = GraphMLParseContext.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    // Returns the label element that write placed under the root.
    return XPathUtils.selectFirstSignificantChild(doc.getDocumentElement());
  }

  /** Reads the label of the written XML onto a new edge of the same shape. */
  static EdgeLabel readBack(EdgeLabel l) throws Exception {
    Edge e = edge();
    EdgeLabel r = (EdgeLabel) parseContext(e).deserialize(firstElement(write(l)));
    // The read label must be the first label of the new edge, which shows that the deserializer
    // attached it there.
    assertSame(r, ((Graph2D) e.getGraph()).getRealizer(e).getLabel(0));
    return r;
  }

  /** The values of all no-argument getters with a primitive or String result (doubles to 1e-9). */
  static String describe(Object o) throws Exception {
    // Getters are recognised by name prefix and zero parameters. Every other method leaves an
    // empty string, so parts keeps one slot per method.
    Method[] ms = o.getClass().getMethods();
    String[] parts = new String[ms.length];
    for (int i = 0; i < ms.length; i++) {
      Method m = ms[i];
      Class t = m.getReturnType();
      boolean getter = (m.getName().startsWith("get") || m.getName().startsWith("is")) && m.getParameterTypes().length == 0;
      Object v = getter && (t.isPrimitive() || t == String.class) ? m.invoke(o) : null;
      // A double is compared as a rounded count of 1e-9 units, so 0.25 becomes 250000000 and tiny
      // floating differences vanish.
      parts[i] = v == null ? "" : m.getName() + "=" + (v instanceof Double ? Math.round(((Double) v).doubleValue() * 1e9) : v);
    }
    // Sorting makes the result independent of the order in which getMethods returns the methods.
    Arrays.sort(parts);
    // The class name is part of the string, so objects of different types never describe alike.
    return o.getClass().getName() + Arrays.asList(parts);
  }

  static void assertSameLabel(EdgeLabel a, EdgeLabel b) throws Exception {
    assertEquals(a.getText(), b.getText());
    assertEquals(a.getModel(), b.getModel());
    // Models and parameters are compared by their described getter values rather than by equals.
    assertEquals(describe(a.getLabelModel()), describe(b.getLabelModel()));
    assertEquals(describe(a.getModelParameter()), describe(b.getModelParameter()));
    assertEquals(a.getPreferredPlacementDescriptor(), b.getPreferredPlacementDescriptor());
    assertEquals(a.getPreferredPlacementDescriptor().isFrozen(), b.getPreferredPlacementDescriptor().isFrozen());
    OrientedRectangle x = a.getOrientedBox(), y = b.getOrientedBox();
    // Anchors get a looser tolerance of 1e-6 than the up vector and the width.
    assertEquals(x.getAnchorX(), y.getAnchorX(), 1e-6);
    assertEquals(x.getAnchorY(), y.getAnchorY(), 1e-6);
    assertEquals(x.getUpX(), y.getUpX(), 1e-9);
    assertEquals(x.getUpY(), y.getUpY(), 1e-9);
    assertEquals(x.getWidth(), y.getWidth(), 1e-9);
  }

  @Test
  public void builtInModelsRoundTripWithPositionDistanceRatioAndPlacement() throws Exception {
    // The loop covers every built-in model byte listed in edgeModelMap, 7 in all.
    assertEquals(7, EdgeLabelGraphicsEncoder.edgeModelMap.size());
    for (Iterator it = EdgeLabelGraphicsEncoder.edgeModelMap.keySet().iterator(); it.hasNext();) {
      byte m = ((Byte) it.next()).byteValue();
      EdgeLabel l = label(edge(), "model " + m);
      l.setModel(m);
      l.setDistance(7);
      l.setRatio(0.25);
      l.setPreferredPlacement((byte) (PreferredPlacementDescriptor.PLACE_AT_TARGET | PreferredPlacementDescriptor.PLACE_LEFT_OF_EDGE));
      // maskOf casts to RotatedDiscreteEdgeLabelModel, so the model bytes below 4 are taken to use
      // that model.
      if (m < 4) {
        // the last candidate of the model's mask
        byte p = (byte) (31 - Integer.numberOfLeadingZeros(maskOf(m)));
        l.setPosition(p);
      } else if (m == 4) {
        // A copy of the box, turned by 0.3 and centred at (40, 70), is used to ask the model for
        // its closest parameter.
        OrientedRectangle box = new OrientedRectangle(l.getOrientedBox());
        box.setAngle(0.3);
        box.setCenter(40, 70);
        l.setModelParameter(l.getBestModelParameterForBounds(box));
      } else {
        // a slider candidate on the second segment
        EdgeRealizer er = l.getOwner();
        YList cs = l.getLabelModel().getLabelCandidates(l, er, er.getSourceRealizer(), er.getTargetRealizer());
        l.setModelParameter(((EdgeLabelCandidate) cs.get(cs.size() - 2)).getModelParameter());
      }
      EdgeLabel r = readBack(l);
      assertSameLabel(l, r);
      assertEquals(m, r.getModel());
      assertEquals(l.getPosition(), r.getPosition());
      assertEquals(7, r.getDistance(), 0);
      assertEquals(0.25, r.getRatio(), 0);
      // The placement set above is read back as the shared descriptor for byte 18, the very same
      // instance.
      assertSame(PreferredPlacementDescriptor.newSharedInstance((byte) 18), r.getPreferredPlacementDescriptor());
    }
    // the name tables are exact inverses
    for (Iterator it = EdgeLabelGraphicsEncoder.edgePrefMap.keySet().iterator(); it.hasNext();) {
      Object b = it.next();
      // Mapping a byte to its name and that name back through the parser's table must give the
      // same byte.
      assertEquals(b, LabelGraphicsParser.edgeLabelPrefMap.get(EdgeLabelGraphicsEncoder.edgePrefMap.get(b)));
    }
    // The parser's table holds 64 names.
    assertEquals(64, LabelGraphicsParser.edgeLabelPrefMap.size());
  }

  /**
   * Works only for model bytes whose label model is a RotatedDiscreteEdgeLabelModel, which in the
   * loop above means those below 4.
   */
  static int maskOf(byte m) {
    EdgeLabel l = new EdgeLabel();
    l.setModel(m);
    return ((RotatedDiscreteEdgeLabelModel) l.getLabelModel()).getCandidateMask();
  }

  @Test
  public void customModelsAndPlacementDescriptorsRoundTrip() throws Exception {
    SmartEdgeLabelModel smart = new SmartEdgeLabelModel();
    smart.setDefaultAngle(0.5);
    smart.setDefaultDistance(4);
    smart.setAutoRotationEnabled(true);
    smart.setAutoFlippingEnabled(false);
    RotatedSliderEdgeLabelModel slider = new RotatedSliderEdgeLabelModel(RotatedSliderEdgeLabelModel.SINGLE_SIDE_SLIDER);
    slider.setAngle(0.25);
    slider.setDistance(3);
    slider.setAutoFlippingEnabled(true);
    slider.setDistanceRelativeToEdge(false);
    RotatedDiscreteEdgeLabelModel discrete = new RotatedDiscreteEdgeLabelModel(
        RotatedDiscreteEdgeLabelModel.SHEAD | RotatedDiscreteEdgeLabelModel.TTAIL | RotatedDiscreteEdgeLabelModel.TCENTER);
    discrete.setAngle(0.125);
    discrete.setDistance(9);
    discrete.setAutoRotationEnabled(false);
    discrete.setPositionRelativeToSegment(true);
    // Each case pairs a configured model with a parameter for it; all three cases share the one
    // descriptor built below.
    Object[][] cases = {
        {smart, new SmartEdgeLabelModel.ModelParameter(1, 0.3, 6, true, SmartEdgeLabelModel.POSITION_LEFT, 0.2)},
        {slider, new RotatedSliderEdgeLabelModel.ModelParameter(1, 0.4, true)},
        {discrete, new RotatedDiscreteEdgeLabelModel.ModelParameter(RotatedDiscreteEdgeLabelModel.TCENTER)}};
    // A new, unshared descriptor, which the check further down reads back unfrozen.
    PreferredPlacementDescriptor ppd = new PreferredPlacementDescriptor();
    ppd.setPlaceAlongEdge((byte) 3);
    ppd.setSideOfEdge((byte) 48);
    ppd.setSideReference(PreferredPlacementDescriptor.SIDE_IS_ABSOLUTE_WITH_LEFT_IN_NORTH);
    ppd.setAngle(0.3);
    ppd.setAngleReference(PreferredPlacementDescriptor.ANGLE_IS_RELATIVE_TO_EDGE_FLOW);
    ppd.setAngleRotationOnRightSide(PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_COUNTER_ROTATING);
    ppd.setAngleOffsetOnRightSide(PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_180);
    ppd.setDistanceToEdge(3);
    for (int i = 0; i < cases.length; i++) {
      EdgeLabel l = label(edge(), "custom <" + i + ">");
      l.setLabelModel((y.layout.EdgeLabelModel) cases[i][0], cases[i][1]);
      l.setPreferredPlacementDescriptor(ppd);
      String xml = write(l);
      // A model outside the built-in ones is written under the name custom, with no modelPosition
      // attribute.
      assertTrue(xml, xml.indexOf("modelName=\"custom\"") > 0 && xml.indexOf("modelPosition") < 0);
      EdgeLabel r = readBack(l);
      // The read label reports model byte 127 for each custom case.
      assertEquals(127, r.getModel());
      assertSameLabel(l, r);
      assertFalse(r.getPreferredPlacementDescriptor().isFrozen());
      // a frozen descriptor equal to a shared one comes back as that shared instance
      PreferredPlacementDescriptor shared = PreferredPlacementDescriptor.newSharedInstance((byte) 0x11);
      l.setPreferredPlacementDescriptor(shared);
      assertSame(shared, readBack(l).getPreferredPlacementDescriptor());
    }
  }

  @Test
  public void emptyTextAndDetachedLabels() throws Exception {
    EdgeLabel l = label(edge(), "");
    // Model 6 with empty text.
    l.setModel((byte) 6);
    String xml = write(l);
    // Empty text is written as hasText false, and the first child of the label element is then an
    // element, not a text node.
    assertTrue(xml, xml.indexOf("hasText=\"false\"") > 0);
    assertEquals(Node.ELEMENT_NODE, firstElement(xml).getFirstChild().getNodeType());
    EdgeLabel r = readBack(l);
    // Reading gives back the empty string.
    assertEquals("", r.getText());
    assertSameLabel(l, r);
    // without a current edge the label is read detached; its model comes from the name tables
    l.setText("t");
    l.setModel((byte) 4);
    EdgeLabel d = (EdgeLabel) parseContext(null).deserialize(firstElement(write(l)));
    // No current edge was pushed, so the read label has no owner.
    assertNull(d.getOwner());
    assertEquals("t", d.getText());
    assertEquals(4, d.getModel());
  }

  @Test
  public void unknownItemsAndElementsAreLeftForOtherHandlers() throws Exception {
    final Object[] seen = new Object[2];
    XmlWriter w = new XmlWriter();
    w.writeStartElement("graphml", "http://graphml.graphdrawing.org/xmlns");
    GraphMLWriteContext wc = writeContext(w);
    try {
      // With only label handlers registered, a String finds no handler and writing throws.
      wc.serialize("no label");
      fail();
    } catch (GraphMLWriteException expected) {
    }
    // A handler that marks every event as handled takes the String.
    wc.addSerializationHandler(new SerializationHandler() {
      public void onHandleSerialization(SerializationEvent event) {
        seen[0] = event.getItem();
        event.setHandled(true);
      }
    });
    wc.serialize("no label");
    assertEquals("no label", seen[0]);

    // The EdgeLabel element here carries no namespace, and no registered deserializer takes it
    // until a fallback handler is added.
    String xml = "<graphml xmlns:y='" + Y + "'><EdgeLabel>plain</EdgeLabel><y:Unknown/></graphml>";
    Document doc = GraphMLParseContext.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    Node plain = XPathUtils.selectFirstSignificantChild(doc.getDocumentElement());
    GraphMLParseContext pc = parseContext(edge());
    try {
      pc.deserialize(plain);
      fail();
    } catch (GraphMLParseException expected) {
    }
    pc.addDeserializationHandler(new DeserializationHandler() {
      public void onHandleDeserialization(DeserializationEvent event) {
        seen[1] = event.getXmlNode().getLocalName();
        // The fallback returns the XML node itself as the result.
        event.setResult(event.getXmlNode());
      }
    });
    assertSame(plain, pc.deserialize(plain));
    assertEquals("EdgeLabel", seen[1]);
    // The y:Unknown sibling also reaches the fallback.
    assertEquals("Unknown", ((Node) pc.deserialize(plain.getNextSibling())).getLocalName());
  }

  @Test
  public void insetsAndFixedContentSizeComeBackWithTheSize() throws Exception {
    EdgeLabel inset = label(edge(), "insets");
    // Both the insets and the fixed content size must survive the round trip, so that the read box
    // has the same width and height.
    inset.setInsets(new Insets(6, 6, 6, 6));
    EdgeLabel fixed = label(edge(), "fixed");
    fixed.setAutoSizePolicy((byte) 4);
    fixed.setContentSize(54, 24);
    EdgeLabel[] ls = {inset, fixed};
    for (int i = 0; i < ls.length; i++) {
      OrientedRectangle box = readBack(ls[i]).getOrientedBox();
      assertEquals(ls[i].getOrientedBox().getWidth(), box.getWidth(), EPS);
      assertEquals(ls[i].getOrientedBox().getHeight(), box.getHeight(), EPS);
    }
    // The box of the fixed label is 28 high, 4 more than its content height of 24.
    assertEquals(28, fixed.getOrientedBox().getHeight(), EPS);
  }

  @Test
  public void registeredConfigurationFactoryConfiguresTheReadLabel() throws Exception {
    GraphMLParseContext pc = parseContext(edge());
    // The factory registered as a lookup is called with the read label; the selection set there
    // shows it ran, and the text is still read.
    pc.setLookup(EdgeLabelDeserializer.ConfigurationFactory.class, new EdgeLabelDeserializer.ConfigurationFactory() {
      public void createConfiguration(EdgeLabel l, Node node, GraphMLParseContext context) {
        l.setSelected(true);
      }
    });
    EdgeLabel r = (EdgeLabel) pc.deserialize(firstElement(write(label(edge(), "configured"))));
    assertTrue(r.isSelected());
    assertEquals("configured", r.getText());
  }
}
