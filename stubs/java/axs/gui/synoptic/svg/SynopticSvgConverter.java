// Stand-in for the desktop renderer axs.gui.synoptic.svg.SynopticSvgConverter: draws one labelled box per node, in node order.
package axs.gui.synoptic.svg;

import axs.wsm.beans.BeanUtils;
import axs.wsm.beans.SynopticBean;
import axs.wsm.beans.SynopticBean.Node;
import axs.wsm.descriptor.ControllableDescriptor;
import axs.wsm.descriptor.SummaryDescriptor;
import axs.wsm.util.ClientManagerBeanAccess;
import axs.wsm.util.ClientManagerImgFactory;

import com.google.common.collect.ImmutableMap;

import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SynopticSvgConverter {

	private static final String SVG_NS = "http://www.w3.org/2000/svg";
	private static final int BOX_WIDTH = 240;
	private static final int BOX_HEIGHT = 30;
	private static final int MARGIN = 10;

	private final SynopticBean synoptic;
	private final TIntObjectHashMap<ControllableDescriptor> objects = new TIntObjectHashMap<ControllableDescriptor>();
	private final TIntObjectHashMap<SummaryDescriptor> summaries = new TIntObjectHashMap<SummaryDescriptor>();
	private Document document;

	/** The factory and bean access serve the desktop drawing of images and states, which this stand-in leaves out. */
	public SynopticSvgConverter(SynopticBean synoptic, ClientManagerImgFactory imgFactory,
			ClientManagerBeanAccess beanAccess, boolean editMode) {
		this.synoptic = synoptic;
	}

	public void generateSvgDom() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Map<String, Integer> settings = getSettings();
		Element svg = document.createElementNS(SVG_NS, "svg");
		svg.setAttribute("width", settings.get("width").toString());
		svg.setAttribute("height", settings.get("height").toString());
		document.appendChild(svg);
		List<Node> nodes = getIndexedNodes();
		for (int index = 0; index < nodes.size(); index++) {
			Node node = nodes.get(index);
			int y = MARGIN + index * (BOX_HEIGHT + MARGIN);
			Element box = document.createElementNS(SVG_NS, "g");
			box.setAttribute("id", "node" + index);
			box.setAttribute("data-index", Integer.toString(index));
			Element rect = document.createElementNS(SVG_NS, "rect");
			rect.setAttribute("x", Integer.toString(MARGIN));
			rect.setAttribute("y", Integer.toString(y));
			rect.setAttribute("width", Integer.toString(BOX_WIDTH));
			rect.setAttribute("height", Integer.toString(BOX_HEIGHT));
			rect.setAttribute("fill", "none");
			rect.setAttribute("stroke", "black");
			Element text = document.createElementNS(SVG_NS, "text");
			text.setAttribute("x", Integer.toString(2 * MARGIN));
			text.setAttribute("y", Integer.toString(y + 20));
			text.setTextContent("node " + node.getType() + ": " + BeanUtils.getTypeName(node.getBeanType()) + " " + node.getBeanId());
			box.appendChild(rect);
			box.appendChild(text);
			svg.appendChild(box);
		}
	}

	public List<Node> getIndexedNodes() {
		return synoptic.getNodes();
	}

	public SynopticBean getSynoptic() {
		return synoptic;
	}

	/** The drawing's width and height. */
	public Map<String, Integer> getSettings() {
		return ImmutableMap.of("width", BOX_WIDTH + 2 * MARGIN,
				"height", MARGIN + getIndexedNodes().size() * (BOX_HEIGHT + MARGIN));
	}

	/** The bean states that the renderer resolved: none. */
	public TIntObjectHashMap<ControllableDescriptor> getObjects() {
		return objects;
	}

	public TIntObjectHashMap<SummaryDescriptor> getSummaries() {
		return summaries;
	}

	public void addJsonNodeData(String json) {
		Element data = document.createElementNS(SVG_NS, "metadata");
		data.setAttribute("id", "nodeData");
		data.setTextContent(json);
		document.getDocumentElement().appendChild(data);
	}

	public void toSvgXml(Writer writer) throws IOException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}
