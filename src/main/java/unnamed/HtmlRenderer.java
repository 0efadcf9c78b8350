/*
 * Turns parser callbacks for one HTML page into drawing and form calls on the widget. The tag
 * handlers switch on the tag's hash and use mode flags (style, title, script, option, textarea,
 * select) that `handleText` reads to decide where each text chunk goes. A stack of `{counter,
 * type}` pairs tracks nested lists, and `formHandle` ties controls to the open form until its end
 * tag. Images, stylesheets, ad and proxy comments become `listener.request` calls, some of which
 * block the parser thread until it is notified. `parseStream` must run first for a page; the
 * static `writeMultipart` encodes submitted fields as a multipart body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * Inherits `widget`, `attributes`, `listener`, `encoder`, `config` and `currentLink` from
 * `HtmlParser`; the parser calls back into the handle methods below while `parseBody` runs.
 */
public final class HtmlRenderer extends HtmlParser {
	/**
	 * Set by `handleSelect` and cleared at the select end tag; while it is set, `handleText` drops
	 * loose text that is not inside an option.
	 */
	private boolean  inSelect = false;
	private boolean  selectMultiple = false;
	/**
	 * Triples of option text, value bytes and a `Boolean` selected flag, built at each option end
	 * tag and dropped at the select end tag.
	 */
	private Vector   options = null;
	private boolean  inOption = false;
	private String   optionText = null;
	private String   optionValue = null;
	private boolean  optionSelected = false;
	/**
	 * Text seen inside the current link, passed to `addLinkText` and emptied when the link closes.
	 */
	private StringBuffer anchorText = new StringBuffer();
	/**
	 * Page URL given to `parseStream`; a relative `<base href>` is spliced into it when resolving
	 * image sources.
	 */
	private String  pageUrl;
	/**
	 * Handle returned by `beginFormText`; 0 outside a form, and every control written until the
	 * form end tag carries it.
	 */
	private int   formHandle = 0;
	private boolean  inTextarea = false;
	private String   textareaValue = null;
	private String   textareaName = null;
	private boolean  inTitle = false;
	private boolean  inStyle = false;
	private boolean  inScript = false;
	/**
	 * Set by each `li` start tag and cleared once the first text chunk of that item has been
	 * numbered in an ordered list.
	 */
	private boolean  inNumberedItem = false;
    /**
     * Starts empty but becomes null after `reset`, which is why the image code checks both null
     * and length.
     */
    private String   baseHref = "";
    /**
     * Holds the entries built by `addOptionEntry`, one per refresh meta tag, each joining the
     * header name with `"|"` and `delay;url`.
     */
    public Vector   selectOptions = null;
	/**
	 * Shared by all instances and built by the first constructor call; later instances reuse it.
	 */
	private static StyleSheet defaultStyle = null;
    private static int[] styleIds;
    private static int[] tagIds;
    /**
     * Counts comments starting with `"UCAD["` that reach the limit check; only those under
     * `NaviCache.csiMaxAd` are handled.
     */
    private byte ucadCount = 0;
    /**
     * Entries are `int[]{counter, type}`, where type 1 comes from `ol` and 0 from `ul`, and the
     * counter starts at 1.
     */
    private Stack listStack = null;

	public HtmlRenderer(Widget widget, TaskHandler handler,
			Loader loader, Sink listener)
	{
		super(widget, handler, loader, listener);
		// The default sheet is built only on the first construction, so its rules are fixed for
		// the life of the class.
		if(defaultStyle == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("body {line-height:1.2}");
			sb.append("p {margin: 5px 0px}");
			sb.append("del {text-decoration:line-through}");
			sb.append("u {text-decoration:underline}");
			sb.append("b,strong,h1,h2,h3,h4,h5,h6 {font-weight:bold}");
			sb.append("big {font-size:large}");
			sb.append("small {font-size:small}");
			sb.append("input[type=\"button\"] {width:auto}");
			sb.append("h1,h2 {font-size:large}");
			sb.append("h3,h4 {font-size:medium}");
			sb.append("h5,h6 {font-size:small}");
			sb.append("hr {width:100%}");
			sb.append("td {background:inherit;display:table-cell}");
			sb.append("input,select,textarea {margin:2px 1px}");
			defaultStyle = new StyleSheet();
			defaultStyle.load(null, sb.toString(), 0);
		}
	}

	/**
	 * The hash selects the case; the tag string itself is used only for the script check.
	 */
	public final void handleStartTag(String tag, int hash)
	{
		// Inside a script, every start tag except `script` is ignored, so markup inside script
		// text never reaches the widget.
		if(inScript && !("script".equals(tag)))
		{
			return;
		}
		switch(hash)
		{
		// Tags in this group make no widget call at start; any styling reaches the widget through
		// the attributes applied when text is written.
		case -1178781136:
		case 98: // "b"
		case 105: // "i"
		case 117: // "u"
		case 3240: // "em"
		case 97536: // "big"
		case 99339: // "del"
		case 3148879: // "font"
		case 3213227: // "html"
		case 3536714: // "span"
		case 109548807:  // "small"
			return;

		// For a `ul`, a bullet is drawn and the counter advanced here; for an `ol`, numbering
		// waits for the item's first text chunk in `handleText`.
		case 3453:  // "li"
			this.inNumberedItem = true;
			if(this.isListAt(0))
			{
				this.widget.writeSpinner();
				this.incrementListCount();
			}
			return;

		case 3549:  // "ol"
			this.widget.newLine();
			this.pushList(1);
			return;

		case 3735: // "ul"
			this.pushList(0);
			this.widget.newLine();
			return;

		case 104387:  // "img"
			// An image mode of 0 or less means images are neither laid out nor fetched.
			if(this.getImageMode() <= 0)
			{
				return;
			}
			String src = "";
			String bsrc = "";
			if(this.hasAttr("src"))
			{
				String rawSrc = this.getAttr("src");
				if(this.baseHref != null && this.baseHref.length() > 0)
				{
					String imageBase = this.pageUrl;
					if(!this.baseHref.startsWith("http://") && !this.baseHref.startsWith("https://"))
					{
						int pos = imageBase.lastIndexOf('/');
						if(pos > 0)
						{
							imageBase = imageBase.substring(0, pos + 1) +
								this.baseHref + imageBase.
								substring(pos + 1, imageBase.length());
						}
					}
					else
					{
						imageBase = this.baseHref;
					}
					src = UrlParser.resolve(imageBase, rawSrc);
					bsrc = src;
				}
				else
				{
					// Without a base tag, `src` is the fetch URL and `bsrc` is the form written
					// into the record after applying the widget's base URL.
					src = UrlParser.resolve(
							this.widget.parsedUrl, rawSrc);
					bsrc = UrlParser.applyBase(this.widget.baseUrl,
							src);
				}
			}
			if(IoUtils.isEmpty(src))
			{
				return;
			}
			String srcAlt = this.getAttr("alt");
			boolean noselect = "true".equals(this.getAttr("noselect"));
			String id = this.getAttr("id");
			this.widget.writeFocusHint(id);
			int rcdIdx;
			// An image already inside a link, or marked noselect, is written bare; otherwise it is
			// wrapped in its own link, with target `"img"`, so it can be selected.
			if((noselect) || (this.currentLink != null))
			{
				this.widget.setAttributesFrom(this.attributes);
				rcdIdx = this.widget.writeRecord(
						IoUtils.toBytes(bsrc),
						IoUtils.toBytes(srcAlt), null);
			}
			else
			{
				this.widget.beginLinkText("img", null);
				this.widget.setAttributesFrom(this.attributes);
				rcdIdx = this.widget.writeRecord(
						IoUtils.toBytes(bsrc),
						IoUtils.toBytes(srcAlt), null);
				this.widget.endLink();
			}

			// The request carries `{1, record index}` so the loaded image can be matched to its
			// record; `"ext:"` sources and the mode checked here are not fetched.
			if(!this.widget.isModeTwoSubFour() && !(src.toLowerCase().startsWith("ext:")))
			{
				if(this.listener != null)
				{
					this.listener.request((new Object[]{
							(new int[]{1, rcdIdx}), src}),
							this, true);
				}
			}
			return;

		case 97: // "a"
			String href = "";
			if(this.hasAttr("href"))
			{
				href = UrlParser.resolveLink(this.widget.parsedUrl,
						this.widget.baseUrl,
						this.getAttr("href"));
			}
			String anchorName = this.getAttr("name");
			String anchorId = this.getAttr("id");
			String confirm = this.getAttr("confirm");
			// Both id and name are written as focus hints, so either can be the target of a
			// fragment.
			this.widget.writeFocusHint(anchorId);
			this.widget.writeFocusHint(anchorName);
			// An empty or missing href opens no link, but the end tag still calls `endLink` and
			// clears `currentLink`.
			if(IoUtils.isNotEmpty(href))
			{
				this.widget.beginLinkText(href, confirm);
				// A non-null `currentLink` marks that the parser is inside a link; images and text
				// read it to avoid nesting and to buffer anchor text.
				this.currentLink = this.widget.getLastBytes();
			}
			return;

		case 3273: // "h1"
		case 3274: // "h2"
		case 3275: // "h3"
		case 3276: // "h4"
		case 3277: // "h5"
		case 3278: // "h6"
			// Each heading opens a group with its own attributes, and the matching end tag pops
			// it.
			this.flushBlock();
			return;

		case 3710:  // "tr"
			this.handleTableRow();
			return;

		case 3696: // "td"
			this.handleTableData();
			return;

		case 3700: // "th"
			this.handleTableHeader();
			return;

		case 110115790:  // "table"
			this.handleTable();
			return;

		case -1003243718:  // "textarea"
			this.handleTextarea();
			return;

		case -906021636:  // "select"
			this.handleSelect();
			return;

		case -1010136971: // "option"
			this.handleOption();
			return;

		case 100358090:  // "input"
			this.handleInput();
			return;

		case -1364013995:
		case 3029410: // "body"
		case 112: // "p"
			this.widget.setAttributesFrom(this.attributes);
			this.widget.beginGroup();
			return;

		case 3338: // "hr"
			this.widget.setAttributesFrom(this.attributes);
			this.widget.writeRule();
			return;

		case 99473: // "div"
			// When any of attribute slots 34 to 37 holds 35, the div is drawn from a copy with
			// fixed values in slots 22–25, 30–33 and 38–41, and 35 in 34–37; the page's own
			// attributes object is not changed.
			if((this.attributes.get(34) != 35) &&
					(this.attributes.get(36) != 35) &&
					(this.attributes.get(37) != 35) &&
					(this.attributes.get(35) != 35))
			{
				this.widget.setAttributesFrom(this.attributes);
			}
			else
			{
				Attributes fixedAttrs = new Attributes();
				fixedAttrs.copyFrom(this.attributes);
				fixedAttrs.set(22, 6000, (byte)9);
				fixedAttrs.set(23, 4000, (byte)9);
				fixedAttrs.set(24, 8000, (byte)9);
				fixedAttrs.set(25, 4000, (byte)9);
				fixedAttrs.set(38, 11000, (byte)9);
				fixedAttrs.set(39, 5000, (byte)9);
				fixedAttrs.set(40, 5000, (byte)9);
				fixedAttrs.set(41, 5000, (byte)9);

				fixedAttrs.set(30, 1000, (byte)9);
				fixedAttrs.set(31, 1000, (byte)9);
				fixedAttrs.set(32, 1000, (byte)9);
				fixedAttrs.set(33, 1000, (byte)9);

				fixedAttrs.set(34, 35, (byte)16);
				fixedAttrs.set(35, 35, (byte)16);
				fixedAttrs.set(36, 35, (byte)16);
				fixedAttrs.set(37, 35, (byte)16);

				this.widget.setAttributesFrom(fixedAttrs);
			}
			this.widget.beginGroup();
			return;

		case 115608:
			this.handleMeta();
			return;

		case 3152: // "br"
			this.widget.newLine();
			return;

		case 3016401: // "base"
			// The stored value is only read by later `img` tags; links and forms resolve against
			// the widget's own URLs.
			this.baseHref = this.getAttr("href");
			return;

		case 3347973: // "meta"
			String httpEquiv = this.getAttr("http-equiv");
			String metaContent = this.getAttr("content");
			// A refresh header is not acted on here; it is parsed into `selectOptions` for the
			// caller to read.
			if((IoUtils.isNotEmpty(httpEquiv)) &&
					("refresh".equals(httpEquiv.toLowerCase())))
			{
				this.addOptionEntry(httpEquiv, metaContent);
				return;
			}
			// The charset from a content-type meta is applied only while the encoder has no
			// encoding yet, and only when it names a charset containing `"gb"`.
			if((IoUtils.isNotEmpty(httpEquiv)) &&
					("content-type".equals(httpEquiv.toLowerCase())) &&
					(metaContent != null) &&
					(IoUtils.isEmpty(this.encoder.encoding)))
			{
				final String[] charsetInfo = IoUtils.splitContentType(metaContent);
				if (!IoUtils.isEmpty((charsetInfo[1])) &&
						IoUtils.indexOfFrom(charsetInfo[1], "gb", 0) != -1) {
					try {
						this.encoder.setEncoding(this.encoder.source, charsetInfo[1]);
					} catch (UnsupportedEncodingException ex) {
						// When the named charset is unsupported, `"gb2312"` is tried; if that also
						// fails, the encoding is left unset.
						try {
							this.encoder.setEncoding(this.encoder.source, "gb2312");
						} catch (UnsupportedEncodingException ex2) {
							return;
						}
					}
				}
			}
			return;

		case 3321850: // "link"
			String linkUrl = "";
			if(this.hasAttr("href"))
			{
				linkUrl = UrlParser.resolve(this.widget.parsedUrl,
						this.getAttr("href"));
			}
			String rel = this.getAttr("rel");
			String type = this.getAttr("type");
			String media = this.getAttr("media");

			if((IoUtils.isNotEmpty(linkUrl)) &&
					(IoUtils.sameText("stylesheet", rel)))
			{
				try {
					// The special skin URL is not fetched; its text comes from `Resources` and is
					// fed to the recorder like inline style text.
					if ("ext:uc_skin_css".equals(linkUrl)) {
						linkUrl = Resources.getSkinCss("skin_css");
						if (IoUtils.isNotEmpty(linkUrl)) {
							String skinCss = IoUtils.bytesToString(IoUtils.toBytes(linkUrl.toCharArray()));
							this.recordAttribute(this.widget.url, skinCss);
						}
						return;
					}
					// Only stylesheets typed `text/css` or with media `screen` are fetched; any
					// exception, including an interrupted wait, ends the tag without output.
					if ((IoUtils.sameText("text/css", type)) ||
							(IoUtils.sameText("screen", media))) {
						// the request is made holding the lock, so its notify comes after the wait
						synchronized (this) {
							if (this.listener.request((new Object[]{
									(new int[]{2}), linkUrl}),
									this, true)) {
								this.wait();
							}
						}
					}
					return;
				} catch (Exception ignore) {
					return;
				}
			}
			return;

		case 3148996: // "form"
			String formUrl = "";
			if(this.hasAttr("action"))
			{
				formUrl = UrlParser.resolveLink(this.widget.parsedUrl,
						this.widget.baseUrl,
						this.getAttr("action"));
			}
			String method = this.getAttr("method");
			// Any method other than `"get"`, including a missing one, is sent as 1.
			int intMethod = (IoUtils.sameText("get",method))?0:1;
			String charset = this.getAttr("charset");
			String enctype = this.getAttr("enctype");
			// Stays -1 when the enctype is missing or is neither of the two recognised types.
			int intEntype = -1;
			if("application/x-www-form-urlencoded".equals(enctype))
			{
				intEntype = 0;
			}
			else if("multipart/form-data".equals(enctype))
			{
				intEntype = 1;
			}
			String formConfirm = this.getAttr("confirm");
			this.widget.setAttributesFrom(this.attributes);
			// The group opened here is popped by the form end tag, which also clears `formHandle`.
			this.widget.beginGroup();
			this.formHandle = this.widget.beginFormText(
					formUrl, intMethod, intEntype, charset, formConfirm);
			return;

		case 96620249: // "embed"
			String swfURL = "";
			if(this.hasAttr("src"))
			{
				swfURL = UrlParser.resolveLink(
						this.widget.parsedUrl,
						this.widget.baseUrl,
						this.getAttr("src"));
			}
			if(IoUtils.isNotEmpty(swfURL))
			{
				// The embed gets a fresh attributes object with only slot 16 set, so page styling
				// on the tag is not applied to the overlay.
				Attributes embedAttrs = new Attributes();
				embedAttrs.set(16, 8, (byte)16);
				this.widget.setAttributesFrom(embedAttrs);
				// The group is opened and popped at once, so the overlay sits in its own block.
				this.widget.openGroup();
				this.widget.writeOverlay(IoUtils.toBytes(swfURL));
				this.widget.popBlock();
			}
			return;

		// Unknown tags produce nothing.
		default:
			return;

		case 109780401:  // "style"
			// The style, title and script flags only redirect text in `handleText`, and their end
			// tags clear them.
			this.inStyle = true;
			return;

		case 110371416:  // "title"
			this.inTitle = true;
			return;

		case -907685685: // "script"
			this.inScript = true;
		}
	}

	public final void handleEndTag(String tag, int hash)
	{
		// As with start tags, only `</script>` is acted on while inside a script.
		if(inScript && !("script".equals(tag)))
		{
			return;
		}
		switch(hash)
		{
		case -1178781136:
		case 98: // "b"
		case 105: // "i"
		case 117: // "u"
		case 3152: // "br"
		case 3240: // "em"
		case 3338: // "hr"
		case 97536: // "big"
		case 99339: // "del"
		case 104387:  // "img"
		case 115608:
		case 3016401: // "base"
		case 3148879: // "font"
		case 3213227: // "html"
		case 3321850: // "link"
		case 3347973: // "meta"
		case 3536714: // "span"
		case 96620249:  // "embed"
		case 100358090:  // "input"
		case 109548807:  // "small"
			return;

		case 3735: // "ul"
		case 3549:  // "ol"
			// `popList` ignores an empty stack, so an unmatched list end tag changes nothing.
			this.popList();
			return;

		case -1364013995:
		case 112: // "p"
		case 3273: // "h1"
		case 3274: // "h2"
		case 3275: // "h3"
		case 3276: // "h4"
		case 3277: // "h5"
		case 3278: // "h6"
		case 3700: // "th"
		case 3696: // "td"
		case 3710:  // "tr"
		case 99473: // "div"
		case 3029410: // "body"
		case 110115790: // "table"
			// Each of these closes a block opened by its start tag; adding a tag on one side
			// without the other would leave the widget's block nesting off by one.
			this.widget.popBlock();
			return;

		case 3453:  // "li"
			this.widget.newLine();
			return;

		case 97: // "a"
			// Buffered anchor text is flushed only while a link is open, so text is never reported
			// for an anchor without an href.
			if(this.currentLink != null)
			{
				if(this.anchorText.length() > 0)
				{
					this.addLinkText(this.anchorText.toString());
					this.anchorText.setLength(0);
				}
			}
			this.currentLink = null;
			this.widget.endLink();
			return;

		case -906021636: // "select"
			if(this.inSelect)
			{
				this.inSelect = false;
				this.options = null;
				this.widget.endSelect(this.formHandle);
			}
			return;

		case -1010136971: // "option"
			if(this.options == null)
			{
				this.options = new Vector();
			}
			// An option without a value attribute submits its text; if it had neither, both stay
			// null.
			if((this.optionValue == null) && (this.optionText != null))
			{
				this.optionValue = this.optionText;
			}
			Object[] option = new Object[]{
					this.optionText,
					IoUtils.toBytes(this.optionValue),
					new Boolean(this.optionSelected)
			};
			this.options.addElement(option);
			// Each option is written as a selectable entry in the current form as soon as it
			// closes.
			this.widget.writeLink(
					this.formHandle,
					IoUtils.toBytes(this.optionText),
					IoUtils.toBytes(this.optionValue),
					null,
					this.optionSelected);
			this.inOption = false;
			this.optionValue = null;
			this.optionText = null;
			return;

		case -1003243718: // "textarea"
			// The textarea is written at its end tag because its value is the text collected
			// between the tags; only the last text chunk is kept, since `handleText` overwrites
			// it.
			if(this.inTextarea)
			{
				String defdisplayForTextarea = null;
				if(this.hasAttr("uc_default_display"))
				{
					defdisplayForTextarea = this.getAttr("uc_default_display");
				}
				// Attributes are taken from the current end-tag state, not from the textarea's
				// start tag.
				this.widget.setAttributesFrom(this.attributes);
				this.widget.writeTextSprite(
					this.formHandle,
					this.textareaName,
					null,
					this.textareaValue,
					defdisplayForTextarea,
					this.widget.type,
					3,
					1024,
					-1,
					2,
					1,
					false);
			}
			this.inTextarea = false;
			this.textareaValue = null;
			this.textareaName = null;
			return;

		case 110371416: // "title"
			this.inTitle = false;
			return;

		case 3148996: // "form"
			// Clearing the handle detaches any later controls from this form.
			this.formHandle = 0;
			this.widget.popBlock();
			return;

		case 109780401: // "style"
			this.inStyle = false;
			return;

		case -907685685: // "script"
			this.inScript = false;
		}
	}

	private final void flushBlock()
	{
		this.widget.setAttributesFrom(this.attributes);
		this.widget.beginGroup();
	}

	/**
	 * Defaults are type `"text"`, max length 8192 and size -1. The max length is passed on only
	 * for file fields, and only when the page set it.
	 */
	private final void handleInput()
	{
		String defAttributeVal = null;
		String defaultDisplay = null;
		String typeVal = "text";
		int size = -1;
		int maxLength = 8192;
		boolean checked = false;
		boolean gray = false;
		boolean isMaxLenAlreadySet = false;
		final String attributeName = this.getAttr("name");
		if (this.hasAttr("value")) {
			defAttributeVal = this.getAttr("value");
		}
		if (this.hasAttr("type")) {
			typeVal = this.getAttr("type");
		}
		if (this.hasAttr("size")) {
			size = IoUtils.parseInt(this.getAttr("size"));
		}
		if (this.hasAttr("maxlength")) {
			maxLength = IoUtils.parseInt(this.getAttr("maxlength"));
			isMaxLenAlreadySet = true;
		}
		// Disabled and checked are recognised only by the exact values `"true"` and `"checked"`.
		if ("true".equals(this.getAttr("disabled"))) {
			gray = true;
		}
		if ("checked".equals(this.getAttr("checked"))) {
			checked = true;
		}
		if (this.hasAttr("uc_default_display")) {
			defaultDisplay = this.getAttr("uc_default_display");
		}
		final String id = this.getAttr("id");
		final String iconSrc = this.getAttr("src");
		final String iconAlt = this.getAttr("alt");
		final boolean isCameraModel = "cameramodel".equals(this.getAttr("extend"));
		final String accept = this.getAttr("file_type");
		final String hint;
		// a value remembered for this field name replaces the page's value
		if (IoUtils.isNotEmpty(hint = Interpreter.lookup(widget.interpreter.formKey, attributeName))) {
			defAttributeVal = hint;
		}
		final byte[] nameBytes = IoUtils.toBytes(attributeName);
		// A field without an id uses its name bytes as its id.
		final byte[] idBytes = (id == null) ? nameBytes : IoUtils.toBytes(id);
		final byte[] valueBytes = IoUtils.toBytes(defAttributeVal);
		widget.setAttributesFrom(attributes);
		if ("checkbox".equals(typeVal) || "radio".equals(typeVal)) {
			if ("checkbox".equals(typeVal)) {
				// Checkboxes and radios are both written as 18 by 18 controls.
				widget.writeCheckbox(formHandle, nameBytes, idBytes, valueBytes,
					18, 18, checked, gray, false, false);
				return;
			}
			widget.writeRadio(formHandle, nameBytes, idBytes, valueBytes,
				18, 18, checked, gray, false, false);
			return;
		} else if ("reset".equals(typeVal) || "submit".equals(typeVal) || "button".equals(typeVal)) {
			// Reset buttons get type 2; submit and plain buttons both get type 1.
			final int inputType = "reset".equals(typeVal) ? 2 : 1;
			int buttonWidth = 0;
			// The button width is measured from its value, or from the stock label when the value
			// is empty; a null value is also replaced by that label so the text drawn matches the
			// width measured.
			if (IoUtils.isEmpty(defAttributeVal)) {
				if (inputType == 1) {
					buttonWidth = IoUtils.stringWidth(widget.type, Strings.get(43));
				}
				else if (inputType == 2) {
					buttonWidth = IoUtils.stringWidth(widget.type, Strings.get(44));
				}
			}
			else {
				buttonWidth = IoUtils.stringWidth(widget.type, defAttributeVal);
			}
			final int buttonHeight = IoUtils.fontHeight(widget.type);
			if (defAttributeVal == null) {
				if (inputType == 1) {
					defAttributeVal = Strings.get(43);
				}
				else if (inputType == 2) {
					defAttributeVal = Strings.get(44);
				}
			}
			widget.writeSizedButton(formHandle, buttonWidth, buttonHeight, attributeName, id, defAttributeVal, inputType, gray);
			return;
		} else {
			if ("file".equals(typeVal)) {
				int captureMode = 0;
				int fileFlags;
				// A camera-model field on a camera device gets flags 16. Otherwise flags are 8,
				// raised to 24 with capture mode 1 when a camera is present. Disabled fields add
				// bit 0x1, so a disabled plain field on a camera device is 25.
				if (DeviceProfile.supportsCamera() && isCameraModel) {
					fileFlags = 16;
				} else {
					fileFlags = 8;
					if (DeviceProfile.supportsCamera()) {
						fileFlags = 24;
						captureMode = 1;
					}
				}
				if (gray) {
					fileFlags |= 0x1;
				}
				// a file field starts empty: only the user picks its file
				widget.writeOptionBoxText(formHandle, attributeName, id, null, null,
					accept, isMaxLenAlreadySet ? maxLength : -1, widget.type, captureMode, fileFlags);
			} else {
				if ("hidden".equals(typeVal)) {
					widget.writeHiddenField(nameBytes, idBytes, valueBytes, formHandle);
					return;
				}
				if ("image".equals(typeVal)) {
					// An image input resolves its icon like an `img` tag and requests it with `{1,
					// record index}` so the loaded icon can be matched to its record.
					final String iconUrl = UrlParser.resolve(widget.parsedUrl, iconSrc);
					final String iconDisplayUrl = UrlParser.applyBase(widget.baseUrl, iconUrl);
					final int rcdIdx = widget.writeResource(formHandle, nameBytes, idBytes, IoUtils.toBytes(iconDisplayUrl), IoUtils.toBytes(iconAlt), gray);
					if (iconUrl != null && iconUrl.length() != 0) {
						listener.request((new Object[]{(new int[]{1, rcdIdx}), iconUrl}), this, true);
					}
				} else {
					int inputMode = 0;
					// Password fields use input mode 3; every other text-like type, including
					// unknown types, is a plain text sprite in mode 0.
					if ("password".equals(typeVal)) {
						inputMode = 3;
					}
					widget.writeTextSprite(formHandle, attributeName, id, defAttributeVal, defaultDisplay, widget.type, 1, 0, size, 1, inputMode, gray);
				}
			}
		}

	}

	/**
	 * Parses refresh content of the form `delay[,; ]url=...`. For `"5; URL='/next'"`, the delay is
	 * `"5"`, the `URL=` prefix and quotes are stripped, and `"/next"` is resolved against the
	 * page, giving `opt|5;<resolved url>`.
	 */
	private final void addOptionEntry(String opt, String st)
	{
		if(this.selectOptions == null)
		{
			this.selectOptions = new Vector();
		}
		try
		{
			String delay = null;
			String url = null;
			final String sep = "|";
			if (IoUtils.isNotEmpty(st)) {
				int i = 0;
				final int len = st.length();
				// Leading spaces are skipped; the delay then runs up to the first comma, semicolon
				// or space.
				while (i != len && st.charAt(i) == ' ') {
					++i;
				}
				while (i != len && st.charAt(i) != ',' && st.charAt(i) != ';' && st.charAt(i) != ' ') {
					++i;
				}
				if (i == len) {
					delay = st.trim();
				}
				else {
					delay = st.substring(0, i).trim();
					++i;
					while (i != len && st.charAt(i) == ' ') {
						++i;
					}
					int j = i;
					// The `url` keyword is matched only in all-lower or all-upper case; mixed case
					// leaves it as part of the URL text.
					final boolean checkForURL = st.startsWith("url", i) || st.startsWith("URL", i);
					if (checkForURL) {
						j = i + 3;
						while (j != len && st.charAt(j) == ' ') {
							++j;
						}
						if (j != len && st.charAt(j) == '=') {
							++j;
							while (j != len && st.charAt(j) == ' ') {
								++j;
							}
						}
						else if (j != len) {
							j = i;
						}
					}
					int beginPos = j;
					int endPos = len;
					// a quoted URL ends at the last matching quote
					if (beginPos < endPos && (st.charAt(beginPos) == '\"' || st.charAt(beginPos) == '\'')) {
						final char quoteChar = st.charAt(beginPos);
						++beginPos;
						while (endPos > beginPos) {
							--endPos;
							if (st.charAt(endPos) == quoteChar) {
								break;
							}
						}
					}
					// Equal positions mean no closing quote was found or the quotes were empty, so
					// the URL runs to the end of the string.
					if (endPos == beginPos) {
						endPos = len;
					}
					if (beginPos < len) {
						url = st.substring(beginPos, endPos).trim();
						url = UrlParser.resolve(widget.parsedUrl, url);
					}
				}
			}
			// A missing delay becomes `"0"` and a missing URL becomes the listener's URL, so every
			// refresh entry has both parts.
			if (IoUtils.isEmpty(delay)) {
				delay = "0";
			}
			if (IoUtils.isEmpty(url)) {
				url = this.listener.url;
			}
			final String refresh = IoUtils.combine(delay, ";", url);
			// Any exception while parsing drops the whole entry.
			this.selectOptions.addElement(IoUtils.combine(opt, sep, refresh));
		}catch(Exception e)
		{
		}
	}

	private final void handleOption()
	{
		this.inOption = true;
		// Without a value attribute the value stays null and the end tag falls back to the option
		// text.
		if(this.hasAttr("value"))
		{
			this.optionValue = this.getAttr("value");
		}
		this.optionSelected = ("selected".equals(this.getAttr("selected")));
	}

	private final void handleSelect()
	{
		this.inSelect = true;
		boolean multiple = false;
		final String elementName = this.getAttr("name");
		String multipleAtt = null;
		// Multiple selection is on only when the attribute is `"multiple"` or `"true"`, ignoring
		// case.
		if(this.hasAttr("multiple"))
		{
			multipleAtt = (this.getAttr("multiple")).toLowerCase();
			multiple = "multiple".equals(multipleAtt) ||
			"true".equals(multipleAtt);
		}
		// A select without a name is written with an empty name.
		String n = "";
		if (elementName != null) {
			n = elementName;
		}
		this.selectMultiple = multiple;
		this.widget.setAttributesFrom(this.attributes);
		this.widget.writeLabeled(
			this.formHandle, n, this.widget.type, this.selectMultiple);
	}

	private final void handleTable()
	{
		this.widget.setAttributesFrom(this.attributes);
		this.widget.openStyledBlock(0);
	}

	private final void handleTableData()
	{
		int colspan = IoUtils.parseInt(this.getAttr("colspan"));
		int rowspan = IoUtils.parseInt(this.getAttr("rowspan"));
		this.widget.setAttributesFrom(this.attributes);
		// Rowspan is passed before colspan.
		this.widget.openIndentBlockSized(rowspan, colspan);
	}

	private final void handleTextarea()
	{
		this.inTextarea = true;
		this.textareaName = this.getAttr("name");
	}

	private final void handleTableHeader()
	{
		this.widget.setAttributesFrom(this.attributes);
		this.widget.openIndentBlock();
	}

	private final void handleTableRow()
	{
		this.widget.setAttributesFrom(this.attributes);
		this.widget.openPlainBlock();
	}

	/**
	 * Runs for the tag with hash 115608: its type attribute names a config key and its value
	 * attribute is stored under it; an empty type stores nothing.
	 */
	private final void handleMeta()
	{
		String key = this.getAttr("type");
		String value = this.getAttr("value");
		if(IoUtils.isNotEmpty(key))
		{
			this.config.setValue(key, value);
		}
	}

	public final void recordAttribute(String url, String css)
	{
		try
		{
			// Style text goes to the recorder only while recording, each load getting the next
			// index; load failures are ignored.
			if(this.recording)
			{
				this.recorder.load(url,css,this.recordIndex++);
			}
		} catch(Exception e)
		{
		}
	}

	public final void handleText(String text) {
		if (IoUtils.isEmpty(text)) {
			return;
		}
		// The order of these checks sets priority: style and title text are used even inside a
		// script, and option or textarea text is taken before the select check drops loose text.
		if (this.inStyle) {
			this.recordAttribute(this.widget.url, text);
			return;
		}
		if (this.inTitle) {
			this.widget.setTitle(text);
			return;
		}
		if (this.inScript) {
			return;
		}
		if (this.inOption) {
			this.optionText = text;
			return;
		}
		if (this.inTextarea) {
			this.textareaValue = text;
			return;
		}
		if (this.inSelect) {
			return;
		}
		// The first text chunk of an ordered-list item is prefixed with the counter. For example,
		// the second item `"Pear"` becomes `"2.Pear"`, and the counter moves to 3.
		if (this.isListAt(1) && this.inNumberedItem) {
			final StringBuffer nitem = new StringBuffer();
			nitem.append((this.listStack != null && !this.listStack.isEmpty()) ? ((int[])this.listStack.peek())[0] : 1);
			nitem.append(".");
			nitem.append(text);
			text = nitem.toString();
			this.incrementListCount();
			this.inNumberedItem = false;
		}
		// Link text is both buffered for `addLinkText` and drawn.
		if (this.currentLink != null) {
			this.anchorText.append(text);
		}
		this.widget.setAttributesFrom(this.attributes);
		this.widget.writeChars(text.toCharArray());
	}

	public final void handleComment(String comment)
	{
		String trimedStr = comment.trim();
		// The count only advances when a prefix is configured, because `&&` stops before the
		// increment otherwise.
		if(trimedStr.startsWith("UCAD[") &&
				IoUtils.isNotEmpty(NaviCache.csiPrefix) &&
				this.ucadCount++ < NaviCache.csiMaxAd)
		{
			String version = null;
			String ad = null;
			boolean flag = false;
			if(trimedStr.length() < 7)
			{
				return;
			}
			try
			{
				// The body between `"UCAD["` and the last character is split on `;` into
				// `key=value` pairs with case-insensitive keys. For example, `"UCAD[v=1;ad=x]"`
				// gives version `"1"` and ad `"x"`.
				String s = trimedStr.substring(5, trimedStr.length() - 1).trim();
				final String[] ss = IoUtils.split(s, ";");
				for(int i = 0; i < ss.length; i ++)
				{
					int index =  -1;
					if((index = ss[i].indexOf('=')) != -1)
					{
						if("v".equals(ss[i].substring(0, index).toLowerCase()))
						{
							version = ss[i].substring(index + 1, ss[i].length());
						}
						if("ad".equals(ss[i].substring(0, index).toLowerCase()))
						{
							ad = ss[i].substring(index + 1, ss[i].length());
						}
					}
				}
				// Only version `"1"` is acted on; it sends a type-4 request with `"version;ad"`
				// and blocks the parser until notified.
				if("1".equals(version))
				{
					flag = true;
				}
			}
			catch (Exception localException){}
			if(flag)
			{
				String m = version+";"+ad;
				try{
					synchronized(this){
						this.listener.request((new Object[]{
								(new int[]{4}), m}),this,false);
						this.wait();
					}
					return;
				}catch(Exception e)
				{
				}
			}
			return;
		}
		if(IoUtils.contains(trimedStr, "ExtraProxy"))
		{
			try{
				// Takes the first quoted string as the proxy URL and the quoted value after
				// `urls="` as the list. For `ExtraProxy "p" urls="a,b"`, that gives `"p"` and
				// `"a,b"`; a missing quote ends in an exception and the comment is skipped.
				int s1 = IoUtils.indexOfFrom(trimedStr, "\"", 0) + 1;
				int e1 = IoUtils.indexOfFrom(trimedStr,"\"", s1);
				String proxyUrl = trimedStr.substring(s1, e1);
				s1 = IoUtils.indexOfFrom(trimedStr, "urls=\"", e1) + 6;
				e1 = IoUtils.indexOfFrom(trimedStr,"\"", s1 + 1);
				String urls = trimedStr.substring(s1, e1);
				if(IoUtils.isNotEmpty(proxyUrl) && IoUtils.isNotEmpty(urls))
				{
					proxyUrl =UrlParser.resolve(this.widget.parsedUrl, proxyUrl);
					Object[] sl = TaskHandler.buildProxy(new String[]{proxyUrl,urls});
					this.listener.request(sl, this, false);
				}
				return;
			}catch(Exception e)
			{
				return;
			}
		}
	}

	public final void reset()
	{
		// Clears per-page link, form, list and base state after the parent's reset.
		super.reset();
		this.baseHref = null;
		this.textareaName = null;
		this.textareaValue = null;
		this.options = null;
		this.optionValue = null;
		this.optionText = null;
		this.selectOptions = null;
		this.anchorText.setLength(0);
		this.currentLink = null;
		if (listStack != null)
		{
			this.listStack.removeAllElements();
		}
	}

	public final void parseStream(InputStream source, String url)
	{
		// `pageUrl` must be set before parsing starts, since image resolution against a relative
		// base reads it.
		this.pageUrl = url;
		if (this.listener != null)
		{
			// Pending requests are cleared unless config flag 1 is set.
			if (!IoUtils.hasFlag(this.config.flags, 1))
			{
				this.listener.clear();
			}
		}

		if (!this.widget.hasStateBit(7)) {
			this.widget.beginLayout();
		}
		PageWindow.applyLayout(this.widget);
		StringBuffer sb = new StringBuffer();
		int size;
		sb.append("body {font-size:");
		// Large fonts give `large` when the default font size is 16 and `medium` when it is 0;
		// every other case gives `small`.
		if(this.widget.hasFlagBit(14))
		{
		    if((size = IoUtils.getFont(IoUtils.defaultMode()).getSize()) == 16)
			{
				sb.append("large");
			}
			else if(size == 0)
			{
				sb.append("medium");
			}
			else
			{
				sb.append("small");
			}
		}
		else
		{
			sb.append("small");
		}
		sb.append("}");
		sb.append("a {color:#");
		// The link colour is one fixed value when `Resources` is ready and otherwise palette entry
		// 142, written by `Integer.toHexString` after `#`.
		String color = (Resources.isReady())?
			Integer.toHexString(20660):Integer.toHexString(Resources.colors[142]);
		sb.append(color);
		sb.append("}");
		// Page-specific rules are applied together with the shared default sheet before any tag is
		// parsed.
		this.applyStyles(defaultStyle, styleIds, sb.toString());
		this.tagFilter = tagIds;
		this.parseBody(source);
	}

	/**
	 * Writes each field as one multipart part to `os` and returns an empty array. A first pass
	 * counts file fields so `copyFileTo` can report each file's index out of the total.
	 */
	public static final byte[] writeMultipart(String[] keys, String[] values,
			String charset, OutputStream os, Widget widget, TaskHandler taskHandler) throws IOException {
		try {
			int fileCount = 0;
			for (int i = 0, length = keys.length; i < length && taskHandler.isReady(); ++i) {
				final String aKey = keys[i];
				final String aValue = values[i];
				// A value counts as a file when it starts with `/` but does not end with one, or
				// has the photo prefix, and the interpreter confirms it as a file for that key.
				if (!IoUtils.isEmpty(aKey) && aValue != null && ((aValue.startsWith("/") && !aValue.endsWith("/")) || aValue.startsWith("photo://UC_Photo_")) && widget.interpreter.isFile(aKey, aValue)) {
					++fileCount;
				}
			}
			final String boundary = "FlPm4LpSXsE";
			int nextFileIndex = 0;
			// Both loops stop once the task handler is no longer ready, but the closing boundary
			// is still written.
			for (int i = 0, length = keys.length; i < length && taskHandler.isReady(); ++i) {
				final String aKey = keys[i];
				final String aValue = values[i];
				if (!IoUtils.isEmpty(aKey)) {
					final String value = (aValue == null) ? "" : aValue;
					// Empty keys and the `clientAction` key are left out of the body.
					if (!"clientAction".equals(aKey)) {
						if (value != null && ((value.startsWith("/") && !value.endsWith("/")) || value.startsWith("photo://UC_Photo_")) && widget.interpreter.isFile(aKey, value)) {
							final int index = nextFileIndex++;
							if (!IoUtils.isEmpty(value)) {
								final boolean flag = value.startsWith("photo://UC_Photo_");
								final StringBuffer sb2 = new StringBuffer();
								sb2.append("--").append(boundary).append("\r\n");
								sb2.append("Content-Disposition: form-data; name=\"").append(aKey).append("\";");
								final String fileName = (flag ? value.substring(8) : value.substring(value.lastIndexOf(47) + 1, value.length()));
								sb2.append(" filename=\"").append(fileName).append("\"").append("\r\n");
								if (value.toLowerCase().endsWith(".jpg") || value.toLowerCase().endsWith(".jpeg")) {
									sb2.append("Content-Type: image/jpeg").append("\r\n");
								}
								else if (value.toLowerCase().endsWith(".png")) {
									sb2.append("Content-Type: image/png").append("\r\n");
								}
								else if (value.toLowerCase().endsWith(".gif")) {
									sb2.append("Content-Type: image/gif").append("\r\n");
								}
								else if (value.toLowerCase().endsWith(".bmp")) {
									sb2.append("Content-Type: image/bmp").append("\r\n");
								}
								else {
									sb2.append("Content-Type: application/octet-stream").append("\r\n");
								}
								sb2.append("\r\n");
								os.write(IoUtils.toBytesWithCharset(sb2.toString(), charset));
								FileBrowser.copyFileTo(value, os, taskHandler, widget, index, fileCount, flag);
								os.write("\r\n".getBytes());
							}
						}
						else {
							// Each text part is `--boundary`, a name header, a blank line, the
							// value in the form's charset, then CRLF.
							final ByteArrayOutputStream header = new ByteArrayOutputStream();
							final StringBuffer sb = new StringBuffer();
							sb.append("--").append(boundary).append("\r\n");
							sb.append("Content-Disposition: form-data; name=\"").append(aKey).append("\"");
							sb.append("\r\n\r\n");
							header.write(sb.toString().getBytes());
							header.write(IoUtils.toBytesWithCharset(value, charset));
							header.write("\r\n".getBytes());
							os.write(header.toByteArray());
						}
					}
				}
			}
			// The final `--boundary--` line marks the end of the body.
			os.write("--".getBytes());
			os.write(boundary.getBytes());
			os.write("--\r\n".getBytes());
		}
		catch (IOException e) {
			throw e;
		}
		return new byte[0];
	}

	private void pushList(int type)
	{
		if (this.listStack == null)
		{
			this.listStack = new Stack();
		}
		// A new list starts counting at 1.
		this.listStack.push(new int[] {1, type});
	}
	private void popList()
	{
		if ((this.listStack == null) || (this.listStack.isEmpty()))
		{
			return;
		}
		this.listStack.pop();
	}
	private void incrementListCount()
	{
		// Called for `li` tags and numbered text; it does nothing outside any list.
		if ((this.listStack == null) || (this.listStack.isEmpty())) {
			return;
		}
		int[] item = (int[]) this.listStack.peek();
		++item[0];
	}
	/**
	 * Only the innermost list is checked, so a `ul` nested inside an `ol` turns numbering off
	 * until it is popped.
	 */
	private boolean isListAt(int type)
	{
		if ((this.listStack == null) || (this.listStack.isEmpty())) {
			return false;
		}
		int[] item = ((int[]) this.listStack.peek());
		return item[1] == type;
	}
	
	static {
		// These hash sets are fixed at class load: `styleIds` goes to `applyStyles` and `tagIds`
		// becomes the parser's tag filter in `parseStream`.
		final int[] styleIds2 = new int[8];
		styleIds2[0] = 3213227;
		styleIds2[1] = 3347973;
		styleIds2[2] = 109780401;
		styleIds2[3] = 3321850;
		styleIds2[4] = -907685685;
		styleIds2[5] = 3198432;
		styleIds2[6] = 3152;
		styleIds2[7] = 110371416;
		styleIds = styleIds2;
		final int[] tagIds2 = new int[15];
		tagIds2[0] = 3029410;
		tagIds2[1] = 112;
		tagIds2[2] = 99473;
		tagIds2[3] = -1364013995;
		tagIds2[4] = 110115790;
		tagIds2[5] = 3696;
		tagIds2[6] = 3700;
		tagIds2[7] = 110326868;
		tagIds2[8] = 3710;
		tagIds2[9] = 3273;
		tagIds2[10] = 3274;
		tagIds2[11] = 3275;
		tagIds2[12] = 3276;
		tagIds2[13] = 3277;
		tagIds2[14] = 3278;
		tagIds = tagIds2;
	}
}
