/*
 * Reads edge labels and the objects they depend on from GraphML elements in the extension
 * namespace used throughout, turning XML attributes into label models, model parameters and
 * placement descriptors. The top-level handler accepts an EdgeLabel element, creates the label
 * (attached to the edge realizer currently being read when there is one), then applies graphics,
 * model, model parameter and preferred placement descriptor in that order. Nested model, parameter
 * and descriptor elements are passed to the parse context's deserialize, which the nested handler
 * classes below can answer. The three static maps, taken from LabelGraphicsParser, translate
 * attribute names into byte constants.
 */
package y.io.graphml.graph2d;

import java.awt.geom.Point2D;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.base.Edge;
import y.base.Graph;
import y.geom.OrientedRectangle;
import y.io.gml.LabelGraphicsParser;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.DeserializationHandler;
import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.layout.EdgeLabelModel;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.view.EdgeLabel;
import y.view.EdgeRealizer;
import y.view.Graph2D;
import y.view.SmartEdgeLabelModel;
import y.view.YLabel;

/**
 * Deserializes EdgeLabel instances.
 */
public class EdgeLabelDeserializer implements DeserializationHandler {
  /**
   * Maps the modelPosition attribute text to a Byte position constant; any lookup that yields null
   * or a non-Byte is ignored in parseLabelModel.
   */
  static final Map positionMap = LabelGraphicsParser.edgeLabelPosMap;
  /**
   * Maps the modelName attribute text to a Byte model constant for setModel; the name "custom"
   * never reaches this map because parseLabelModel handles it first.
   */
  static final Map modelMap = LabelGraphicsParser.edgeLabelModelMap;
  /**
   * Maps the preferredPlacement attribute text to a Byte passed to setPreferredPlacement; this is
   * separate from the PreferredPlacementDescriptor child element parsed later.
   */
  static final Map preferredPlacementMap = LabelGraphicsParser.edgeLabelPrefMap;

  /**
   * The order matters: parseModelParameter tests the model constant and reads getLabelModel, both
   * of which parseLabelModel sets, so the model must be parsed before the parameter.
   */
  protected void parseEdgeLabel(final GraphMLParseContext context,
      final Node node, final EdgeLabel l) throws GraphMLParseException {
    //Reader
    GraphicsSerializationToolkit.parseLabelGraphics(node, l, new FactoryConfigurator(), context);
    //Modeller und Modelparameter
    this.parseLabelModel(context, node, l);
    // Runs after parseLabelModel because it only acts when the model constant that call set is 4.
    this.parseModelParameter(context, node, l);
    //preferredPlacementDescriptor
    this.parsePreferredPlacementDescriptor(context, node, l);
  }

  /**
   * Takes the first PreferredPlacementDescriptor child and hands it to the context for
   * deserialization. When the child is missing or no handler yields a result, the label's current
   * descriptor is left unchanged.
   */
  protected void parsePreferredPlacementDescriptor(GraphMLParseContext context,
      Node node, EdgeLabel l) throws GraphMLParseException {
    //PreferredPlacementDescriptor
    Node prefPlaceDescNode = XPathUtils.selectFirstChildElement(node,
        "PreferredPlacementDescriptor",
        "http://www.yworks.com/xml/graphml");
    Object result = null;
    if (prefPlaceDescNode != null) {
      result = context.deserialize(prefPlaceDescNode);
    }
    
    if( result != null ) {
      // A non-null result is cast without a check, so a handler that returns another type makes
      // this throw ClassCastException.
      l.setPreferredPlacementDescriptor((PreferredPlacementDescriptor) result);
    }
  }

  /**
   * Does nothing without a modelName attribute. For "custom" it deserializes the nested model and
   * parameter; for any other name it sets a model constant and then applies the flat attributes
   * distance, ratio, modelPosition, preferredPlacement and, for two model constants, x and y.
   */
  protected void parseLabelModel(final GraphMLParseContext context,
      final Node node, final EdgeLabel l) throws GraphMLParseException {
    final NamedNodeMap nnm = node.getAttributes();
    final Node modelNameNode = nnm.getNamedItem("modelName");
    if (modelNameNode != null) {
      final String modelName = modelNameNode.getNodeValue();
      if ("custom".equals(modelName)) {
        // custom model, use deserializer
        // Modell
        Node labelModelNode = XPathUtils
            .selectFirstChildElement(node, "LabelModel",
                "http://www.yworks.com/xml/graphml");
        Object labelModel = null;
        if (labelModelNode != null) {
          // The LabelModel element is only a wrapper, so the model is read from its first
          // significant child rather than from the wrapper itself.
          labelModel = context.deserialize(XPathUtils
              .selectFirstSignificantChild(labelModelNode));
        }
        // Modelparameter
        Node modelParameterNode = XPathUtils
            .selectFirstChildElement(node, "ModelParameter",
                "http://www.yworks.com/xml/graphml");
        Object modelParameter = null;
        if (modelParameterNode != null) {
          modelParameter = context.deserialize(XPathUtils
              .selectFirstSignificantChild(modelParameterNode));
        }

        // If the model is absent or not an EdgeLabelModel the method returns and the label keeps
        // its current model; any parameter parsed above is discarded.
        if (!(labelModel instanceof EdgeLabelModel)) {
          // model missing or invalid
          return;
        }
        // The parameter may still be null here when the ModelParameter child is missing.
        l.setLabelModel((EdgeLabelModel) labelModel, modelParameter);
      } else {
        // An unknown model name gives null, so setModel is skipped, but the distance, ratio and
        // position attributes below are still applied to the existing model.
        Object labelModelConstant = modelMap.get(modelName);
        if (labelModelConstant instanceof Byte) {
          l.setModel(((Byte) labelModelConstant).byteValue());
        }

        Node distanceNode = nnm.getNamedItem("distance");
        if( distanceNode != null ) {
          // Unlike the nested handlers, a malformed number is not caught here, so
          // NumberFormatException propagates out of this method.
          l.setDistance(Double.parseDouble(distanceNode.getNodeValue()));
        }
        Node ratioNode = nnm.getNamedItem("ratio");
        if( ratioNode != null ) {
          l.setRatio(Double.parseDouble(ratioNode.getNodeValue()));
        }

        // An unknown position name is ignored and leaves the current position.
        Node modelPositionNode = nnm.getNamedItem("modelPosition");
        if (modelPositionNode != null) {
          Object labelModelPosition = positionMap.get(modelPositionNode
              .getNodeValue());
          if (labelModelPosition instanceof Byte)
            l.setPosition(((Byte) labelModelPosition).byteValue());
        }
        Node preferredPlacementNode = nnm.getNamedItem("preferredPlacement");
        if (preferredPlacementNode != null) {
          Object value = preferredPlacementMap.get(preferredPlacementNode
              .getNodeValue());
          if (value instanceof Byte)
            l.setPreferredPlacement(((Byte) value).byteValue());
        }

        // This only runs after setModel has set the model constant and setDistance and setRatio
        // have set distance and ratio, so getBestModelParameterForLocation sees the final model
        // state.
        // Moving this block earlier would pick a parameter for the wrong model. The x and y
        // attributes are read only for these two model constants.
        if (l.getModel() == 6
            || l.getModel() == 5) {
          //retranslate x,y values if custom model disabled
          final Node modelXNode = nnm.getNamedItem("x");
          final Node modelYNode = nnm.getNamedItem("y");
          // Both x and y must be present; if either is missing, the stored location is not
          // applied.
          if (modelXNode != null && modelYNode != null) {
            // When getOwner returns null there is no source intersection to offset from, so the
            // stored location is skipped.
            final EdgeRealizer realizer = l.getOwner();

            if (realizer != null) {
              final Point2D srcPort = realizer.getSourceIntersection();

              // x and y are offsets from the edge's source intersection. For example, a source
              // intersection at (100, 50) with x="-20" and y="10" gives the absolute point (80,
              // 60), which is then converted into a parameter of the current model.
              final double x = srcPort.getX()
                  + Double.parseDouble(modelXNode.getNodeValue());
              final double y = srcPort.getY()
                  + Double.parseDouble(modelYNode.getNodeValue());

              final Object mp = l.getBestModelParameterForLocation(x, y);
              // A null answer keeps whatever model parameter the label already has.
              if (mp != null) {
                l.setModelParameter(mp);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only for model constant 4: it reads the label box with coordinates relative to the source
   * intersection, then asks the label model to build a parameter from that box, the edge realizer
   * and the realizers at both ends. Without an owner or a parseable box the label is left
   * unchanged.
   */
  private final void parseModelParameter(final GraphMLParseContext context,
      final Node node, final EdgeLabel l) {
    if (l.getModel() == 4) {
      final EdgeRealizer er = l.getOwner();
      if (er != null) {
        final Point2D srcPort = er.getSourceIntersection();
        // The source intersection is passed as the origin, matching the relative x and y
        // convention used in parseLabelModel.
        final OrientedRectangle layout = GraphicsSerializationToolkit.parseLabelBox(node, srcPort
            .getX(), srcPort.getY());
        if (layout != null) {
          l.setModelParameter(l.getLabelModel().createModelParameter(
              layout,
              er, er.getSourceRealizer(),
              er.getTargetRealizer()));
        }
      }
    }
  }

  /**
   * Creates a new EdgeLabel; if the current object is an edge of a Graph2D
   * with an EdgeRealizer, the label is created by and added to that realizer.
   * @param context the context
   * @param node the node
   * @return the new EdgeLabel instance; or <code>null</code>
   */
  protected EdgeLabel createLabel(final GraphMLParseContext context,
      final Node node) {
    final Object parent = context.getCurrentObject();
    final Graph graph = context.getGraph();
    if (parent instanceof Edge && graph instanceof Graph2D) {
      // The realizer is taken from a deserialization property keyed by
      // AbstractEdgeRealizerSerializer, not from the edge, so the label joins the realizer that is
      // currently being read.
      final Object realizer = context.getDeserializationProperty(AbstractEdgeRealizerSerializer.CURRENT_EDGE_REALIZER);
      if (realizer instanceof EdgeRealizer) {
        final EdgeRealizer er = (EdgeRealizer) realizer;
        // Only a non-null label is added; if createEdgeLabel returns null, that null is returned
        // to the caller.
        final EdgeLabel edgeLabel = er.createEdgeLabel();
        if (edgeLabel != null) {
          er.addLabel(edgeLabel);
        }
        return edgeLabel;
      }
    }
    // Used when the current object is not an edge of a Graph2D or no realizer is registered; this
    // label is not added to anything here.
    return new EdgeLabel();
  }

  /*
   * (non-Javadoc)
   * 
   * @see y.io.graphml.input.DeserializationHandler#onHandleDeserialization(y.io.graphml.input.DeserializationEvent)
   */
  public void onHandleDeserialization(final DeserializationEvent event)
      throws GraphMLParseException {
    // Acts only on EdgeLabel elements in the extension namespace; for any other node the event
    // result stays unset.
    final Node node = event.getXmlNode();
    // filter elements
    if (node.getNodeType() == Node.ELEMENT_NODE
        && "EdgeLabel".equals(node.getLocalName())
        && "http://www.yworks.com/xml/graphml".equals(
            node.getNamespaceURI())) {
      // The label is created, and added to its realizer where possible, before parsing, because
      // parseLabelModel and parseModelParameter read getOwner to convert stored offsets.
      final EdgeLabel o = createLabel(event.getContext(), node);
      parseEdgeLabel(event.getContext(), node, o);
      event.setResult(o);
    }
  }

  /**
   * Matches center, left and right case-insensitively to the SmartEdgeLabelModel constants, and
   * otherwise reads a decimal byte. For example "LEFT" gives POSITION_LEFT and "3" gives 3, while
   * "300" (outside the byte range) or "top" gives 0.
   */
  private static byte parseLabelPosition(final String s) {
    final String test = s.toLowerCase();
    if ("center".equals(test)) {
      return SmartEdgeLabelModel.POSITION_CENTER;
    }
    if ("left".equals(test)) {
      return SmartEdgeLabelModel.POSITION_LEFT;
    }
    if ("right".equals(test)) {
      return SmartEdgeLabelModel.POSITION_RIGHT;
    }
    try {
      return Byte.parseByte(s);
    } catch (final NumberFormatException npe) {
      return 0;
    }
  }

  // determines if, and if yes, how to create a label configuration
  private static final class FactoryConfigurator implements
      GraphicsSerializationToolkit.LabelConfigurator {
    /**
     * Returns true only when the context offers a ConfigurationFactory, after that factory has
     * configured the label; without a factory it returns false and does nothing.
     */
    public boolean configure(final YLabel l, final Node node,
        final GraphMLParseContext context) {
      // The cast assumes the label passed in is an EdgeLabel; any other YLabel makes it throw
      // ClassCastException.
      final EdgeLabel edgeLabel = (EdgeLabel) l;
      // try to lookup a factory
      ConfigurationFactory factory = (ConfigurationFactory) context.lookup(
          ConfigurationFactory.class);
      if (factory != null) {
        factory.createConfiguration(edgeLabel, node, context);
        return true;
      }
      return false;
    }
  }

  /**
   * Factory method to create a specific EdgeLabel configuration.
   */
  public static interface ConfigurationFactory {
    /**
     * Creates a configuration for the label l using the xml context
     * node.
     */
    public void createConfiguration(EdgeLabel l, Node node,
        GraphMLParseContext context);
  }

  /**
   * Parser for
   * {@link y.view.SmartEdgeLabelModel.ModelParameter instances.}
   */
  public static class SmartEdgeLabelModelDeserializer implements DeserializationHandler {

    /**
     * Dispatches on the element's local name: SmartEdgeLabelModel builds a model and
     * SmartEdgeLabelModelParameter builds a parameter; any other name leaves the result unset.
     */
    public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
      final Node n = event.getXmlNode();
      if( n.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI())) {
        final String name = n.getLocalName();
        if( "SmartEdgeLabelModel".equals(name) ) {
          event.setResult(createModel(n, event.getContext()));
          return;
        }
        if( "SmartEdgeLabelModelParameter".equals(name) ) {
          event.setResult(createParameter(n, event.getContext()));
        }
        
      }
    }
    /**
     * Factory method.
     * @param node the xml node
     * @param context the context
     * @return a new Parameter instance
     */
    protected Object createParameter(Node node, GraphMLParseContext context) {
      // Reads each attribute on its own. Numbers that are missing or malformed become 0, and
      // booleans use Boolean.valueOf, so only "true" in any case counts as true. For example
      // segment="x" with ratio="0.5" gives segment 0 and ratio 0.5.
      final NamedNodeMap nnm = node.getAttributes();
      
      // Integer.parseInt rejects a fractional value such as "1.0", so that value falls back to
      // segment 0.
      int segment = 0;
      {
        final Node n = nnm.getNamedItem("segment");
        if( n != null) {
          try {
            segment = Integer.parseInt(n.getNodeValue());  
          } catch (NumberFormatException ignored) {
            segment = 0;
          }
        }
      }
      double ratio = 0;
      {
        final Node n = nnm.getNamedItem("ratio");
        if( n != null) {
          try {
            ratio = Double.parseDouble(n.getNodeValue());  
          } catch (NumberFormatException ignored) {
            ratio = 0;
          }
        }
      }
      double distance = 0;
      {
        final Node n = nnm.getNamedItem("distance");
        if( n != null) {
          try {
            distance = Double.parseDouble(n.getNodeValue());  
          } catch (NumberFormatException ignored) {
            distance = 0;
          }
        }
      }
      boolean distanceToCenter = false;
      {
        final Node n = nnm.getNamedItem("distanceToCenter");
        if( n != null) {
          distanceToCenter = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
      }
      
      // A missing position stays 0, the same value parseLabelPosition returns for text it cannot
      // read.
      byte position = 0;
      {
        final Node n = nnm.getNamedItem("position");
        if( n != null) {
          position = parseLabelPosition(n.getNodeValue());
        }
      }
      
      double angle = 0;
      {
        final Node n = nnm.getNamedItem("angle");
        if( n != null) {
          try {
            angle = Double.parseDouble(n.getNodeValue());  
          } catch (NumberFormatException ignored) {
            angle = 0;
          }
        }
      }
      // The constructor arguments are segment, ratio, distance, distanceToCenter, position and
      // angle, in that order.
      return new SmartEdgeLabelModel.ModelParameter(segment, ratio, distance, distanceToCenter, position, angle);
    }
    
    /**
     * Factory method.
     * @param node the xml node
     * @param context the context
     * @return a new SmartEdgeLabelModel instance
     */
    protected Object createModel(Node node, GraphMLParseContext context) {
      // Every setter is called even when its attribute is absent, so the values set here replace
      // the model's own. With no attributes the result has angle 0, distance 10, and rotation and
      // flipping turned off.
      final NamedNodeMap nnm = node.getAttributes();
      final SmartEdgeLabelModel model = new SmartEdgeLabelModel();
      
      {
        double defaultAngle = 0d;
        final Node n = nnm.getNamedItem("defaultAngle");
        if( n != null ) {
          try {
            defaultAngle = Double.parseDouble(n.getNodeValue());
          } catch (NumberFormatException ignored) {
            defaultAngle = 0;
          }
        }
        model.setDefaultAngle(defaultAngle);
      }
      
      {
        // The default distance is 10, not 0, both when the attribute is missing and when it is
        // malformed.
        double defaultDistance = 10d;
        final Node n = nnm.getNamedItem("defaultDistance");
        if( n != null ) {
          try {
            defaultDistance = Double.parseDouble(n.getNodeValue());
          } catch (NumberFormatException ignored) {
            defaultDistance = 10d;
          }
        }
        model.setDefaultDistance(defaultDistance);
      }
      
      {
        boolean autoRotationEnabled = false;
        final Node n = nnm.getNamedItem("autoRotationEnabled");
        if( n != null ) {
          autoRotationEnabled = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setAutoRotationEnabled(autoRotationEnabled);
      }
      
      {
        boolean autoFlippingEnabled = false;
        final Node n = nnm.getNamedItem("autoFlippingEnabled");
        if( n != null ) {
          autoFlippingEnabled = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setAutoFlippingEnabled(autoFlippingEnabled);
      }
      
      return model;
    }
  }
  
  /**
   * Parser for {@link y.layout.RotatedSliderEdgeLabelModel.ModelParameter instances.}
   */
  public static class RotatedSliderEdgeLabelModelDeserializer implements DeserializationHandler {

    /**
     * Same dispatch as the smart model handler, but for RotatedSliderEdgeLabelModel and
     * RotatedSliderEdgeLabelModelParameter elements.
     */
    public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
      final Node n = event.getXmlNode();
      if( n.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI())) {
        final String name = n.getLocalName();
        if( "RotatedSliderEdgeLabelModel".equals(name) ) {
          event.setResult(createModel(n, event.getContext()));
          return;
        }
        if( "RotatedSliderEdgeLabelModelParameter".equals(name) ) {
          event.setResult(createParameter(n, event.getContext()));
        }
        
      }
    }
    /**
     * Factory method.
     * @param node the xml node
     * @param context the context
     * @return a new Parameter instance
     */
    protected Object createParameter(Node node, GraphMLParseContext context) {
      // Missing or malformed numbers give ratio 0 and segment 0, and invertingSign is true only
      // for "true" in any case.
      final NamedNodeMap nnm = node.getAttributes();
      
      double ratio = 0d;
      {
        final Node n = nnm.getNamedItem("ratio");
        if( n != null ) {
          try {
            ratio = Double.parseDouble(n.getNodeValue());
          } catch(NumberFormatException ignored) {
            ratio = 0d;
          }
        }
      }

      int segment = 0;
      {
        final Node n = nnm.getNamedItem("segment");
        if( n != null ) {
          try {
            segment = Integer.parseInt(n.getNodeValue());
          } catch(NumberFormatException ignored) {
            segment = 0;
          }
        }
      }
      
      boolean invertingSign = false;
      {
        final Node n = nnm.getNamedItem("invertingSign");
        if( n != null ) {
          invertingSign = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
      }
      // The constructor takes segment before ratio, which is the reverse of the order they are
      // read in above.
      return new RotatedSliderEdgeLabelModel.ModelParameter(segment, ratio, invertingSign);
    }
    
    /**
     * Factory method.
     * @param node the xml node
     * @param context the context
     * @return a new RotatedSliderEdgeLabelModel instance
     */
    protected Object createModel(Node node, GraphMLParseContext context) {
      // The mode has to be known before construction because it is a constructor argument; the
      // remaining attributes are applied through setters afterwards, each with its own default.
      final NamedNodeMap nnm = node.getAttributes();
      byte mode = 0;
      {
        final Node n = nnm.getNamedItem("mode");
        if( n != null ) {
          mode = parseMode(n.getNodeValue());
        }
      }
      final RotatedSliderEdgeLabelModel model = new RotatedSliderEdgeLabelModel(mode);
      
      {
        // Missing or malformed distance gives 0 for this model.
        double distance = 0d;
        final Node n = nnm.getNamedItem("distance");
        if( n != null ) {
          try {
            distance = Double.parseDouble(n.getNodeValue());
          } catch(NumberFormatException ignored) {
            distance = 0d;
          }
        }
        model.setDistance(distance);
      }
      
      {
        boolean autoRotationEnabled = false;
        final Node n = nnm.getNamedItem("autoRotationEnabled");
        if( n != null ) {
          autoRotationEnabled = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setAutoRotationEnabled(autoRotationEnabled);
      }

      {
        boolean autoFlippingEnabled = false;
        final Node n = nnm.getNamedItem("autoFlippingEnabled");
        if( n != null ) {
          autoFlippingEnabled = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setAutoFlippingEnabled(autoFlippingEnabled);
      }
      
      {
        double angle = 0d;
        final Node n = nnm.getNamedItem("angle");
        if( n != null ) {
          try {
            angle = Double.parseDouble(n.getNodeValue());
          } catch(NumberFormatException ignored) {
            angle = 0d;
          }
        }
        model.setAngle(angle);
      }
      
      {
        boolean distanceRelativeToEdge = false;
        final Node n = nnm.getNamedItem("distanceRelativeToEdge");
        if( n != null ) {
          distanceRelativeToEdge = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setDistanceRelativeToEdge(distanceRelativeToEdge);
      }
      return model;
    }
    
    /**
     * Matches center_slider, side_slider and single_side_slider case-insensitively. Otherwise a
     * decimal byte is passed through as a number, for example "1" gives 1, and anything else gives
     * 0.
     */
    private static byte parseMode(final String s) {
      final String test = s.toLowerCase();
      if( "center_slider".equals(test) ) {
        return RotatedSliderEdgeLabelModel.CENTER_SLIDER;
      }
      if( "side_slider".equals(test) ) {
        return RotatedSliderEdgeLabelModel.SIDE_SLIDER;
      }
      if( "single_side_slider".equals(test) ) {
        return RotatedSliderEdgeLabelModel.SINGLE_SIDE_SLIDER;
      }
      try {
        return Byte.parseByte(s);
      } catch (NumberFormatException ignored) {
        return 0;
      }
    }
  }
  
  /**
   * Parser for {@link y.layout.RotatedDiscreteEdgeLabelModel.ModelParameter instances.}
   */
  public static class RotatedDiscreteEdgeLabelModelDeserializer implements DeserializationHandler {

    /**
     * Same dispatch as the other model handlers, for RotatedDiscreteEdgeLabelModel and
     * RotatedDiscreteEdgeLabelModelParameter elements.
     */
    public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
      final Node n = event.getXmlNode();
      if( n.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI())) {
        final String name = n.getLocalName();
        if( "RotatedDiscreteEdgeLabelModel".equals(name) ) {
          event.setResult(createModel(n, event.getContext()));
          return;
        }
        if( "RotatedDiscreteEdgeLabelModelParameter".equals(name) ) {
          event.setResult(createParameter(n, event.getContext()));
        }
        
      }
    }
    /**
     * Factory method.
     * @param node the xml node
     * @param context the context
     * @return a new Parameter instance
     */
    protected Object createParameter(Node node, GraphMLParseContext context) {
      final NamedNodeMap nnm = node.getAttributes();
      // 128 is used when the attribute is missing, the same value parsePositionFlag returns for
      // text it cannot read.
      int position = 128;
      {
        final Node n = nnm.getNamedItem("position");
        if( n != null ) {
          position = parsePositionFlag(n.getNodeValue());
        }
      }
      return new RotatedDiscreteEdgeLabelModel.ModelParameter(position);
    }
    
    /**
     * Matches the nine position names case-insensitively, for example "TCenter" gives TCENTER.
     * Otherwise it reads a decimal int, so "12" gives 12, and anything unparsable gives 128.
     */
    private static int parsePositionFlag(final String s) {
      final String test = s.toLowerCase();
      if("shead".equals(test) ) {
        return RotatedDiscreteEdgeLabelModel.SHEAD;
      }
      if( "head".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.HEAD;
      }
      if( "thead".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.THEAD;
      }
      if( "stail".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.STAIL;
      }
      if( "tail".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.TAIL;
      }
      if( "ttail".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.TTAIL;
      }
      if( "scenter".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.SCENTER;
      }
      if( "center".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.CENTER;
      }
      if( "tcenter".equals(test)) {
        return RotatedDiscreteEdgeLabelModel.TCENTER;
      }
      
      
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException ignored) {
        return 128;
      }
    }
    
    /**
     * Factory method.
     * @param node the xml node
     * @param context the context
     * @return a new RotatedDiscreteEdgeLabelModel instance
     */
    protected Object createModel(Node node, GraphMLParseContext context) {
      final NamedNodeMap nnm = node.getAttributes();
      // 63 is the candidate mask used when the attribute is missing or malformed; it is passed to
      // the constructor, while the other attributes are applied by setters after it.
      int mask = 63;
      
      {
        final Node n = nnm.getNamedItem("candidateMask");
        if( n != null ) {
          try {
            mask = Integer.parseInt(n.getNodeValue());
          } catch(NumberFormatException ignored) {
            mask = 63;
          }
        }
      }
      final RotatedDiscreteEdgeLabelModel model = new RotatedDiscreteEdgeLabelModel(mask);
      
      {
        boolean autoRotationEnabled = false;
        final Node n = nnm.getNamedItem("autoRotationEnabled");
        if( n != null ) {
          autoRotationEnabled = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setAutoRotationEnabled(autoRotationEnabled);
      }
      
      {
        boolean autoFlippingEnabled = false;
        final Node n = nnm.getNamedItem("autoFlippingEnabled");
        if( n != null ) {
          autoFlippingEnabled = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setAutoFlippingEnabled(autoFlippingEnabled);
      }
      
      {
        double angle = 0d;
        final Node n = nnm.getNamedItem("angle");
        if( n != null ) {
          try {
            angle = Double.parseDouble(n.getNodeValue());
          } catch (NumberFormatException ignored) {
            angle = 0d;
          }
        }
        model.setAngle(angle);
      }
      
      {
        // The distance default is 2 for this model, used both for a missing and for a malformed
        // value.
        double distance = 2d;
        final Node n = nnm.getNamedItem("distance");
        if( n != null ) {
          try {
            distance = Double.parseDouble(n.getNodeValue());
          } catch (NumberFormatException ignored) {
            distance = 2d;
          }
        }
        model.setDistance(distance);
      }
      
      {
        boolean positionRelativeToSegment = false;
        final Node n = nnm.getNamedItem("positionRelativeToSegment");
        if( n != null ) {
          positionRelativeToSegment = Boolean.valueOf(n.getNodeValue()).booleanValue();
        }
        model.setPositionRelativeToSegment(positionRelativeToSegment);
      }
      return model;
    }
    
  }
  
  /**
   * Parser for
   * {@link y.layout.PreferredPlacementDescriptor} instances.
   */
  public static class PreferredPlacementDescriptorDeserializer implements DeserializationHandler {
    /**
     * Attribute values can list several flags joined by this character, for example
     * placement="source|target", and their bits are ORed together.
     */
    private static final String TOKEN_SEPARATOR = "|";

    /**
     * Acts only on PreferredPlacementDescriptor elements in the extension namespace.
     */
    public void onHandleDeserialization(DeserializationEvent event) throws GraphMLParseException {
      Node n = event.getXmlNode();
      if( n.getNodeType() == Node.ELEMENT_NODE && "http://www.yworks.com/xml/graphml".equals(n.getNamespaceURI()) ) {
        if( "PreferredPlacementDescriptor".equals(n.getLocalName()) ) {
          event.setResult(createPreferredPlacementDescriptor(n, event.getContext()));
        }
      }
    }

    /**
     * Applies each attribute that is present to a fresh descriptor; absent attributes keep the
     * descriptor's own defaults. The frozen attribute is read last, so freeze is called only after
     * every setter has run.
     */
    protected Object createPreferredPlacementDescriptor(Node node, GraphMLParseContext context) {
      
      final PreferredPlacementDescriptor descriptor = new PreferredPlacementDescriptor();
      final NamedNodeMap nnm = node.getAttributes();
      
      //placement
      {
        final Node n = nnm.getNamedItem("placement");
        if( n != null ) {
          descriptor.setPlaceAlongEdge(parsePlaceAlongEdge(n.getNodeValue()));
        }
      }
      
      //side
      {
        final Node n = nnm.getNamedItem("side");
        if( n != null ) {
          descriptor.setSideOfEdge(parseSideOfEdge(n.getNodeValue()));
        }
      }

      //sideReference
      {
        final Node n = nnm.getNamedItem("sideReference");
        if( n != null ) {
          descriptor.setSideReference(parseSideReference(n.getNodeValue()));
        }
      }
      
      //angle
      {
        final Node n = nnm.getNamedItem("angle");
        if( n != null ) {
          // A malformed angle is skipped and the descriptor keeps its default angle, unlike the
          // model handlers, which substitute a fixed value.
          try {
            descriptor.setAngle(Double.parseDouble(n.getNodeValue()));
          } catch (NumberFormatException ignored) {
          }
        }
      }

      //angleReference
      {
        final Node n = nnm.getNamedItem("angleReference");
        if( n != null ) {
          descriptor.setAngleReference(parseAngleReference(n.getNodeValue()));
        }
      }
      
      //angleRotationOnRightSide
      {
        final Node n = nnm.getNamedItem("angleRotationOnRightSide");
        if( n != null ) {
          descriptor.setAngleRotationOnRightSide(parseAngleRotationOnRightSide(n.getNodeValue()));
        }
      }
      
      //angleOffsetOnRightSide
      {
        final Node n = nnm.getNamedItem("angleOffsetOnRightSide");
        if( n != null ) {
          descriptor.setAngleOffsetOnRightSide(parseAngleOffsetOnRightSide(n.getNodeValue()));
        }
      }
      
      //distance
      {
        final Node n = nnm.getNamedItem("distance");
        if( n != null ) {
          try {
            descriptor.setDistanceToEdge(Double.parseDouble(n.getNodeValue()));
          } catch (NumberFormatException ignored) {
          }
        }
      }
      
      //frozen
      {
        final Node n = nnm.getNamedItem("frozen");
        if( n != null ) {
          // Only "true", ignoring case, freezes the descriptor; any other value leaves it
          // unfrozen.
          if( "true".equalsIgnoreCase(n.getNodeValue()) ) {
            descriptor.freeze();
          }
        }
      }
      
      //try to reference built-in descriptor
      if( descriptor.isFrozen() ) {
        final PreferredPlacementDescriptor builtIn = PreferredPlacementDescriptor.
          newSharedInstance((byte)(descriptor.getPlaceAlongEdge() | descriptor.getSideOfEdge()));
        if( descriptor.equals(builtIn) ) {
          return builtIn;
        }
      }
      
      //if we get here, either the descriptor was not frozen, or its placement and side
      //properties didn't map to a built-in descriptor 
      return descriptor;
    }
    
    /**
     * "anywhere" on its own gives 0. Otherwise each "|"-separated token adds its flag and unknown
     * tokens add nothing. For example "source|target" gives PLACE_AT_SOURCE | PLACE_AT_TARGET,
     * while "anywhere|source" gives just PLACE_AT_SOURCE. Tokens are not trimmed, so "source |
     * target" matches neither token, and an empty string gives 0.
     */
    private static byte parsePlaceAlongEdge(final String s) {
      final String test = s.toLowerCase();
      if("anywhere".equals(test) ) {
        return 0;
      }
      byte result = 0;
      final StringTokenizer tok = new StringTokenizer(test, TOKEN_SEPARATOR);
      while( tok.hasMoreTokens() ) {
        final String tiTest = tok.nextToken();
        if( "source".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.PLACE_AT_SOURCE;
        }
        if( "center".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.PLACE_AT_CENTER;
        }
        if( "target".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.PLACE_AT_TARGET;
        }
      }
      return result;
    }

    /**
     * Works like parsePlaceAlongEdge with left, on_edge and right; for example "left|right" gives
     * PLACE_LEFT_OF_EDGE | PLACE_RIGHT_OF_EDGE.
     */
    private static byte parseSideOfEdge(final String s) {
      final String test = s.toLowerCase();
      if("anywhere".equals(test) ) {
        return 0;
      }
      
      byte result = 0;
      final StringTokenizer tok = new StringTokenizer(test, TOKEN_SEPARATOR);
      while( tok.hasMoreTokens() ) {
        final String tiTest = tok.nextToken();
        if( "left".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.PLACE_LEFT_OF_EDGE;
        }
        if( "on_edge".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.PLACE_ON_EDGE;
        }
        if( "right".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.PLACE_RIGHT_OF_EDGE;
        }
      }
      return result;
    }

    /**
     * Has no "anywhere" shortcut: each recognized token ORs in its flag, and text with no
     * recognized token gives 0.
     */
    private static byte parseSideReference(final String s) {
      final String test = s.toLowerCase();
      byte result = 0;
      final StringTokenizer tok = new StringTokenizer(test, TOKEN_SEPARATOR);
      while( tok.hasMoreTokens() ) {
        final String tiTest = tok.nextToken();
        if( "absolute_left_in_north".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.SIDE_IS_ABSOLUTE_WITH_LEFT_IN_NORTH;
        }
        if( "absolute_right_in_north".equals(tiTest) ) {
          result |= 4;
        }
        if( "relative_to_edge_flow".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.SIDE_IS_RELATIVE_TO_EDGE_FLOW;
        }
      }
      return result;
    }

    /**
     * Recognizes absolute and relative_to_edge_flow; both may be given together, which sets both
     * bits.
     */
    private static byte parseAngleReference(final String s) {
      final String test = s.toLowerCase();
      byte result = 0;
      final StringTokenizer tok = new StringTokenizer(test, TOKEN_SEPARATOR);
      while( tok.hasMoreTokens() ) {
        final String tiTest = tok.nextToken();
        if( "absolute".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.ANGLE_IS_ABSOLUTE;
        }
        if( "relative_to_edge_flow".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.ANGLE_IS_RELATIVE_TO_EDGE_FLOW;
        }
      }
      return result;
    }

    /**
     * Recognizes co and counter; unknown tokens add nothing.
     */
    private static byte parseAngleRotationOnRightSide(final String s) {
      final String test = s.toLowerCase();
      byte result = 0;
      final StringTokenizer tok = new StringTokenizer(test, TOKEN_SEPARATOR);
      while( tok.hasMoreTokens() ) {
        final String tiTest = tok.nextToken();
        if( "co".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_CO_ROTATING;
        }
        if( "counter".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_COUNTER_ROTATING;
        }
      }
      return result;
    }

    /**
     * The tokens "0" and "180" are matched as text, not parsed as numbers, so any other token,
     * such as "90", adds nothing.
     */
    private static byte parseAngleOffsetOnRightSide(final String s) {
      final String test = s.toLowerCase();
      byte result = 0;
      final StringTokenizer tok = new StringTokenizer(test, TOKEN_SEPARATOR);
      while( tok.hasMoreTokens() ) {
        final String tiTest = tok.nextToken();
        if( "0".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_0;
        }
        if( "180".equals(tiTest) ) {
          result |= PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_180;
        }
      }
      return result;
    }
  }

}
