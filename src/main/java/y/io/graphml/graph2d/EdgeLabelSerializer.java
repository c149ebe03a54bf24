/*
 * Writes edge labels and their related label-model objects as XML elements for GraphML output. The
 * top-level handler opens an EdgeLabel element and fills it with attributes looked up in shared
 * name tables, the label graphics and the label text. It then passes any custom label model, its
 * parameter and the preferred placement descriptor to the write context. The nested handlers each
 * accept one such object type and write it as a single element with attributes. The static text
 * constants are shared between the top-level class and the nested handlers.
 */
package y.io.graphml.graph2d;

import java.util.Map;

import y.io.gml.EdgeLabelGraphicsEncoder;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationEvent;
import y.io.graphml.output.SerializationHandler;
import y.io.graphml.output.XmlWriter;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;
import y.view.EdgeLabel;
import y.view.SmartEdgeLabelModel;

public class EdgeLabelSerializer implements SerializationHandler {
  /**
   * These tables are the same ones EdgeLabelGraphicsEncoder uses, so the names match on both
   * paths. A code missing from a table yields null, and serializeContent then omits that
   * attribute.
   */
  static final Map positionNames = EdgeLabelGraphicsEncoder.edgePosMap;
  static final Map modelNames = EdgeLabelGraphicsEncoder.edgeModelMap;
  static final Map placementNames = EdgeLabelGraphicsEncoder.edgePrefMap;

  /**
   * Attribute values for the placement descriptor and model writers. relativeToEdgeFlow and
   * angleRelativeToEdgeFlow hold the same text, so sideReference and angleReference spell
   * edge-flow-relative alike.
   */
  static final String anywhere = "anywhere";
  static final String source = "source";
  static final String target = "target";
  static final String center = "center";
  static final String onEdge = "on_edge";
  static final String left = "left";
  static final String right = "right";
  static final String relativeToEdgeFlow = "relative_to_edge_flow";
  static final String absoluteLeftInNorth = "absolute_left_in_north";
  static final String absoluteRightInNorth = "absolute_right_in_north";
  static final String absolute = "absolute";
  static final String angleRelativeToEdgeFlow = "relative_to_edge_flow";
  static final String coRotation = "co";
  static final String counterRotation = "counter";
  static final String zeroAngle = "0";
  static final String halfTurnAngle = "180";

  /**
   * Acts only on EdgeLabel items and leaves the event untouched for anything else. Everything
   * serializeContent writes, including nested elements, lands between the start and end of the
   * EdgeLabel element.
   */
  public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
    Object item = event.getItem();
    if (item instanceof EdgeLabel) {
      EdgeLabel model = (EdgeLabel) item;
      event.getWriter().writeStartElement("EdgeLabel", "http://www.yworks.com/xml/graphml");
      serializeContent(model, event.getWriter(), event.getContext());
      event.getWriter().writeEndElement(); //EdgeLabel
      event.setHandled(true);
    }
  }

  /**
   * Attributes come before the text content and child elements, so they still belong to the
   * EdgeLabel start tag.
   */
  protected void serializeContent(EdgeLabel label, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    String modelName = getModelName(label, ctx);
    if (modelName != null) {
      writer.writeAttribute("modelName", modelName);
    }
    // 127 marks a custom label model
    if (127 != label.getModel()) {
      // A custom model has no named position; its placement is carried by the ModelParameter
      // element that writeCustomModelElements writes for the same label.
      String modelPos = getModelPosition(label, ctx);
      if (modelPos != null) {
        writer.writeAttribute("modelPosition", modelPos);
      }
    }
    Object placement = getPreferredPlacement(label, ctx);
    if (placement != null) {
      writer.writeAttribute("preferredPlacement", placement.toString());
    }
    // Distance and ratio are written for every label, custom model or not.
    writer.writeAttribute("distance", label.getDistance());
    writer.writeAttribute("ratio", label.getRatio());
    GraphicsSerializationToolkit.serializeLabelGraphics(writer, label, ctx);
    String text = label.getText();
    // Non-empty text becomes the element content. Null or empty text writes no content and sets
    // hasText to false instead.
    if (text != null && text.length() > 0) {
      writer.writeText(text); //content
      if (AbstractNodeRealizerSerializer.controlFlag != 0) writer.writeAttribute("hasText", false);
    }
    else writer.writeAttribute("hasText", false);
    // Custom model elements and then the descriptor element follow the text, so they appear as
    // children after it.
    writeCustomModelElements(label, writer, ctx);
    writePreferredPlacementDescriptor(label, writer, ctx);
  }

  /**
   * Only for model code 127, which is the same case where getModelName returns "custom". The model
   * and its parameter are each wrapped in their own element and handed to the context, which the
   * nested handlers below can serve for the supported model types.
   */
  protected void writeCustomModelElements(EdgeLabel label, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    if (127 == label.getModel()) {
      writer.writeStartElement("LabelModel", "http://www.yworks.com/xml/graphml");
      ctx.serialize(label.getLabelModel());
      writer.writeEndElement();
      writer.writeStartElement("ModelParameter", "http://www.yworks.com/xml/graphml");
      ctx.serialize(label.getModelParameter());
      writer.writeEndElement();
    }
  }

  /**
   * The descriptor is passed to the context, which PreferredPlacementDescriptorSerializer can
   * handle; it becomes a child of the still-open EdgeLabel element.
   */
  protected void writePreferredPlacementDescriptor(EdgeLabel label, XmlWriter writer, GraphMLWriteContext ctx) throws GraphMLWriteException {
    ctx.serialize(label.getPreferredPlacementDescriptor());
  }

  protected Object getPreferredPlacement(EdgeLabel label, GraphMLWriteContext ctx) {
    // The code is boxed as a Byte, so it only matches table keys equal to a Byte of that value; an
    // Integer key with the same number would not match.
    return placementNames.get(new Byte(label.getPreferredPlacement()));
  }

  protected String getModelName(EdgeLabel label, GraphMLWriteContext ctx) {
    // The custom case is answered before the table lookup, so code 127 never reaches modelNames.
    // Other codes absent from the table give null.
    if (127 == label.getModel()) {
      return "custom";
    }
    return (String) modelNames.get(new Byte(label.getModel()));
  }

  protected String getModelPosition(EdgeLabel label, GraphMLWriteContext ctx) {
    // Returns null for a position code missing from the table, which leaves modelPosition off the
    // element.
    return (String) positionNames.get(new Byte(label.getPosition()));
  }

  /**
   * Turns the bit-flag fields of a PreferredPlacementDescriptor into readable attribute text, with
   * several set flags joined by "|".
   */
  public static class PreferredPlacementDescriptorSerializer implements SerializationHandler {

    private static final String separator = "|";

    /**
     * Writes nothing for items of other types and leaves those events unhandled.
     */
    public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
      Object item = event.getItem();
      if (item instanceof PreferredPlacementDescriptor) {
        serializeContent((PreferredPlacementDescriptor) item, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }

    /**
     * Writes exactly one element per descriptor; frozen appears only when true and is omitted
     * otherwise.
     */
    protected void serializeContent(PreferredPlacementDescriptor value, XmlWriter writer,
                                    GraphMLWriteContext ctx) {
      writer.writeStartElement(
              "PreferredPlacementDescriptor",
              "http://www.yworks.com/xml/graphml"
      );
      writer.writeAttribute("placement", placeAlongEdgeText(value.getPlaceAlongEdge()));
      writer.writeAttribute("side", sideOfEdgeText(value.getSideOfEdge()));
      writer.writeAttribute("sideReference", sideReferenceText(value.getSideReference()));
      writer.writeAttribute("angle", value.getAngle());
      writer.writeAttribute("angleReference", angleReferenceText(value.getAngleReference()));
      writer.writeAttribute("angleRotationOnRightSide", angleRotationText(value.getAngleRotationOnRightSide()));
      writer.writeAttribute("angleOffsetOnRightSide", angleOffsetText(value.getAngleOffsetOnRightSide()));
      writer.writeAttribute("distance", value.getDistanceToEdge());
      if (value.isFrozen()) {
        writer.writeAttribute("frozen", true);
      }
      writer.writeEndElement();
    }

    private static String placeAlongEdgeText(byte flag) {
      // Zero gets its own text because joinFlags would match no nonzero flag and return an empty
      // string.
      if (flag == 0) {
        return anywhere;
      }
      else {
        final byte[] flags = {
                PreferredPlacementDescriptor.PLACE_AT_SOURCE, PreferredPlacementDescriptor.PLACE_AT_TARGET, PreferredPlacementDescriptor.PLACE_AT_CENTER
        };
        final String[] texts = {
                source, target, center
        };
        return joinFlags(flag, flags, texts);
      }
    }

    private static String sideOfEdgeText(byte flag) {
      // As with placement along the edge, zero is spelled anywhere rather than left empty.
      if (flag == 0) {
        return anywhere;
      }
      else {
        final byte[] flags = {
                PreferredPlacementDescriptor.PLACE_ON_EDGE, PreferredPlacementDescriptor.PLACE_LEFT_OF_EDGE, PreferredPlacementDescriptor.PLACE_RIGHT_OF_EDGE
        };
        final String[] texts = {onEdge, left, right};
        return joinFlags(flag, flags, texts);
      }
    }

    private static String sideReferenceText(byte flag) {
      // No zero case here; a value matching none of these entries gives an empty attribute value.
      final byte[] flags = {
              PreferredPlacementDescriptor.SIDE_IS_RELATIVE_TO_EDGE_FLOW,
              PreferredPlacementDescriptor.SIDE_IS_ABSOLUTE_WITH_LEFT_IN_NORTH,
              4
      };
      final String[] texts = {
              relativeToEdgeFlow, absoluteLeftInNorth, absoluteRightInNorth
      };
      return joinFlags(flag, flags, texts);
    }

    private static String angleReferenceText(byte flag) {
      // Reports absolute, relative, or both joined by "|" when both bits are present.
      final byte[] flags = {
              PreferredPlacementDescriptor.ANGLE_IS_ABSOLUTE,
              PreferredPlacementDescriptor.ANGLE_IS_RELATIVE_TO_EDGE_FLOW
      };
      final String[] texts = {
              absolute, angleRelativeToEdgeFlow
      };
      return joinFlags(flag, flags, texts);
    }

    private static String angleRotationText(byte flag) {
      // Maps the right-side rotation flag to co or counter.
      final byte[] flags = {
              PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_CO_ROTATING, PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_COUNTER_ROTATING
      };
      final String[] texts = {
              coRotation, counterRotation
      };
      return joinFlags(flag, flags, texts);
    }

    private static String angleOffsetText(byte flag) {
      // Maps the right-side offset flag to 0 or 180 as text.
      final byte[] flags = {PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_0, PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_180};
      final String[] texts = {zeroAngle, halfTurnAngle};
      return joinFlags(flag, flags, texts);
    }

    // joins the texts of all flags set in f, separated by "|"
    private static String joinFlags(byte f, byte[] flags, String[] texts) {
      // Read once, this shared flag decides whether the loop goes past the first table entry.
      int flowFlag = AbstractNodeRealizerSerializer.controlFlag;
      int i = 0;
      String delim = "";
      StringBuffer buffer = new StringBuffer();
      do {
        // A flag counts only when all of its bits are set in f. With the control flag at zero,
        // each entry is tested in table order, so PLACE_AT_SOURCE plus PLACE_AT_CENTER yields
        // "source|center". The do-while tests the first entry before any length check, so the
        // tables must not be empty.
        if ((f & flags[i]) == flags[i]) {
          buffer.append(delim).append(texts[i]);
          // The separator is set only after the first match, so the result never starts with "|".
          delim = separator;
        }
        ++i;
      } while (i < flags.length && flowFlag == 0);
      return buffer.toString();
    }

  }

  /**
   * Writer for {@link y.view.SmartEdgeLabelModel}
   * and {@link y.view.SmartEdgeLabelModel.ModelParameter}
   */
  public static class SmartEdgeLabelModelSerializer implements SerializationHandler {
    /**
     * Handles both the model and its parameter type. When the shared control flag is zero, writing
     * a model returns at once, so the parameter branch is not also run for that item.
     */
    public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
      Object item = event.getItem();
      if (item instanceof SmartEdgeLabelModel) {
        serializeModel((SmartEdgeLabelModel) item, event.getWriter(), event.getContext());
        event.setHandled(true);
        if (AbstractNodeRealizerSerializer.controlFlag == 0) return;
      }
      if (item instanceof SmartEdgeLabelModel.ModelParameter) {
        serializeParameter((SmartEdgeLabelModel.ModelParameter) item, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }

    /**
     * Writes one SmartEdgeLabelModelParameter element. The position byte becomes center, right,
     * left or its decimal number.
     */
    protected void serializeParameter(SmartEdgeLabelModel.ModelParameter value, XmlWriter writer, GraphMLWriteContext ctx) {
      writer.writeStartElement(
          "SmartEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
      writer.writeAttribute("segment", value.getSegment());
      writer.writeAttribute("ratio", value.getRatio());
      writer.writeAttribute("distance", value.getDistance());
      writer.writeAttribute("distanceToCenter", value.isDistanceToCenter());
      writer.writeAttribute("position", parameterPositionName(value.getPosition()));
      writer.writeAttribute("angle", value.getAngle());
      writer.writeEndElement();
    }

    protected void serializeModel(SmartEdgeLabelModel value, XmlWriter writer, GraphMLWriteContext ctx) {
      writer.writeStartElement(
          "SmartEdgeLabelModel", "http://www.yworks.com/xml/graphml");
      writer.writeAttribute("defaultAngle", value.getDefaultAngle());
      writer.writeAttribute("defaultDistance", value.getDefaultDistance());
      writer.writeAttribute("autoRotationEnabled", value.isAutoRotationEnabled());
      // autoFlippingEnabled is written only when true, while autoRotationEnabled is always
      // written.
      if (value.isAutoFlippingEnabled()) {
        writer.writeAttribute("autoFlippingEnabled", true);
      }
      writer.writeEndElement();
    }

    private static String parameterPositionName(byte pos) {
      switch (pos) {
        case SmartEdgeLabelModel.POSITION_CENTER:
          return center;
        case SmartEdgeLabelModel.POSITION_RIGHT:
          return right;
        case SmartEdgeLabelModel.POSITION_LEFT:
          return left;
        default:
          // Codes without a name are written as their decimal value, for example a position of 7
          // becomes "7".
          return Byte.toString(pos);
      }
    }
  }

  /**
   * Writer for {@link y.layout.RotatedSliderEdgeLabelModel}
   * and {@link y.layout.RotatedSliderEdgeLabelModel.ModelParameter}
   */
  public static class RotatedSliderEdgeLabelModelSerializer implements SerializationHandler {
    /**
     * Uses the same dispatch as the smart model handler, for the rotated slider model and its
     * parameter.
     */
    public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
      Object item = event.getItem();
      if (item instanceof RotatedSliderEdgeLabelModel) {
        serializeModel((RotatedSliderEdgeLabelModel) item, event.getWriter(), event.getContext());
        event.setHandled(true);
        if (AbstractNodeRealizerSerializer.controlFlag == 0) return;
      }
      if (item instanceof RotatedSliderEdgeLabelModel.ModelParameter) {
        serializeParameter((RotatedSliderEdgeLabelModel.ModelParameter) item, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }

    /**
     * The parameter element holds only ratio, segment and invertingSign.
     */
    protected void serializeParameter(RotatedSliderEdgeLabelModel.ModelParameter value, XmlWriter writer, GraphMLWriteContext ctx) {
      writer.writeStartElement(
          "RotatedSliderEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
      writer.writeAttribute("ratio", value.getRatio());
      writer.writeAttribute("segment", value.getSegment());
      writer.writeAttribute("invertingSign", value.isInvertingSign());
      writer.writeEndElement();
    }

    protected void serializeModel(RotatedSliderEdgeLabelModel value, XmlWriter writer, GraphMLWriteContext ctx) {
      writer.writeStartElement(
          "RotatedSliderEdgeLabelModel", "http://www.yworks.com/xml/graphml");
      // Model settings are written in a fixed order. As in the other model writers,
      // autoFlippingEnabled is omitted when false.
      writer.writeAttribute("angle", value.getAngle());
      writer.writeAttribute("autoRotationEnabled", value.isAutoRotationEnabled());

      if (value.isAutoFlippingEnabled()) {
        writer.writeAttribute("autoFlippingEnabled", true);
      }
      writer.writeAttribute("distance", value.getDistance());
      writer.writeAttribute("distanceRelativeToEdge", value.isDistanceRelativeToEdge());
      writer.writeAttribute("mode", modeName(value.getMode()));
      writer.writeEndElement();
    }

    /**
     * Maps the three known slider modes to text; any other byte is written as its number.
     */
    private static String modeName(byte name) {
      switch (name) {
        case RotatedSliderEdgeLabelModel.CENTER_SLIDER:
          return "center_slider";
        case RotatedSliderEdgeLabelModel.SIDE_SLIDER:
          return "side_slider";
        case RotatedSliderEdgeLabelModel.SINGLE_SIDE_SLIDER:
          return "single_side_slider";
        default:
          return Byte.toString(name);
      }
    }
  }

  /**
   * Writer for {@link y.layout.RotatedDiscreteEdgeLabelModel}
   * and {@link y.layout.RotatedDiscreteEdgeLabelModel.ModelParameter}
   */
  public static class RotatedDiscreteEdgeLabelModelSerializer implements SerializationHandler {
    /**
     * Uses the same model-then-parameter dispatch for the rotated discrete model.
     */
    public void onHandleSerialization(SerializationEvent event) throws GraphMLWriteException {
      Object item = event.getItem();
      if (item instanceof RotatedDiscreteEdgeLabelModel) {
        serializeModel((RotatedDiscreteEdgeLabelModel) item, event.getWriter(), event.getContext());
        event.setHandled(true);
        if (AbstractNodeRealizerSerializer.controlFlag == 0) return;
      }
      if (item instanceof RotatedDiscreteEdgeLabelModel.ModelParameter) {
        serializeParameter((RotatedDiscreteEdgeLabelModel.ModelParameter) item, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }

    /**
     * The parameter is reduced to one position attribute, named by candidatePositionName.
     */
    protected void serializeParameter(RotatedDiscreteEdgeLabelModel.ModelParameter value, XmlWriter writer, GraphMLWriteContext ctx) {
      writer.writeStartElement(
          "RotatedDiscreteEdgeLabelModelParameter", "http://www.yworks.com/xml/graphml");
      writer.writeAttribute("position", candidatePositionName(value.getPosition()));
      writer.writeEndElement();
    }

    /**
     * Takes an int rather than a byte, so unknown positions are written with Integer.toString, for
     * example 3 becomes "3" unless it equals a named constant.
     */
    private static String candidatePositionName(int pos) {
      switch (pos) {
        case RotatedDiscreteEdgeLabelModel.SHEAD:
          return "shead";
        case RotatedDiscreteEdgeLabelModel.HEAD:
          return "head";
        case RotatedDiscreteEdgeLabelModel.THEAD:
          return "thead";
        case RotatedDiscreteEdgeLabelModel.STAIL:
          return "stail";
        case RotatedDiscreteEdgeLabelModel.TAIL:
          return "tail";
        case RotatedDiscreteEdgeLabelModel.TTAIL:
          return "ttail";
        case RotatedDiscreteEdgeLabelModel.SCENTER:
          return "scenter";
        case RotatedDiscreteEdgeLabelModel.CENTER:
          return "center";
        case RotatedDiscreteEdgeLabelModel.TCENTER:
          return "tcenter";
        default:
          return Integer.toString(pos);
      }
    }

    protected void serializeModel(RotatedDiscreteEdgeLabelModel value, XmlWriter writer, GraphMLWriteContext ctx) {
      writer.writeStartElement(
          "RotatedDiscreteEdgeLabelModel", "http://www.yworks.com/xml/graphml");
      writer.writeAttribute("angle", value.getAngle());
      writer.writeAttribute("autoRotationEnabled", value.isAutoRotationEnabled());
      if (value.isAutoFlippingEnabled()) {
        writer.writeAttribute("autoFlippingEnabled", true);
      }
      // candidateMask is written as the raw number, not translated into position names as single
      // positions are.
      writer.writeAttribute("candidateMask", value.getCandidateMask());
      writer.writeAttribute("distance", value.getDistance());
      writer.writeAttribute("positionRelativeToSegment", value.isPositionRelativeToSegment());
      writer.writeEndElement();
    }
  }

}
