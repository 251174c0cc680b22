/*
 * Builds and parses authentication templates, which are a 0x7C TLV wrapping tagged data objects.
 * Parsed or supplied elements go into one tag-to-bytes map, which getValue and containsTag query.
 * toBytes re-encodes that map as TLVs inside a fresh 0x7C header. Because the map is a HashMap,
 * each tag keeps only its last value, and the encoded order follows HashMap iteration rather than
 * input order.
 */
package app.ble;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseTemplate {

    private static final int MIN_LENGTH = 4;
    public static final SeosTag AUTH_TEMPLATE_TAG = new SeosTag(0x7C);
    public static final SeosTag TAG_80 = new SeosTag(0x80);
    public static final SeosTag TAG_81 = new SeosTag(0x81);
    public static final SeosTag TAG_82 = new SeosTag(0x82);
    public static final SeosTag DATA_TEMPLATE_TAG = new SeosTag(0xe0);
    public static final SeosTag TAG_80_ALT = new SeosTag(0x80);
    public static final SeosTag TAG_81_ALT = new SeosTag(0x81);
    public static final SeosTag TAG_82_ALT = new SeosTag(0x82);
    public static final SeosTag TAG_83 = new SeosTag(0x83);
    public static final SeosTag TAG_90 = new SeosTag(0x90);
    private final Map<SeosTag, byte[]> entries = new HashMap();

    public static class TemplateElement {
        private final SeosTag tag;
        private final byte[] data;

        public TemplateElement(SeosTag seosTag, byte[] data) {
            this.tag = seosTag;
            // The input is copied, so later changes by the caller do not reach the element.
            // getData returns this copy directly.
            this.data = ArrayUtils.copy(data);
        }

        public static SeosTag getTag(TemplateElement templateElement) {
            return templateElement.tag;
        }

        public static byte[] getData(TemplateElement templateElement) {
            return templateElement.data;
        }
    }

    public ResponseTemplate(SeosTag seosTag) {
        this(seosTag, new byte[0]);
    }

    public ResponseTemplate(SeosTag seosTag, byte[] data) {
        this.entries.put(seosTag, ArrayUtils.copy(data));
    }

    public ResponseTemplate(List<TemplateElement> list) {
        for (TemplateElement templateElement : list) {
            // Each element's array is stored as is, so the map and the element share it. When tags
            // repeat, the later element's value wins.
            this.entries.put(TemplateElement.getTag(templateElement), TemplateElement.getData(templateElement));
        }
    }

    /**
     * Reads TLV objects in sequence until readObject returns null, keeping their order.
     */
    private static List<TemplateElement> parseElements(byte[] data) throws IOException {
        List<TemplateElement> elements = new ArrayList();
        SeosInputStream inputStream = new SeosInputStream(data);
        while (true) {
            SeosObject readObject = inputStream.readObject();
            if (readObject != null) {
                elements.add(new TemplateElement(readObject.seosTag(), readObject.seosData()));
            } else {
                return elements;
            }
        }
    }

    /**
     * Requires at least four bytes beginning with 0x7C. Shorter data or another first byte raises
     * IllegalArgumentException, and stream read failures are rethrown as SeosException.
     */
    public static ResponseTemplate parse(byte[] data) {
        if (data.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Data too short, expected at least 4 bytes");
        } else if (data[0] == ((byte) AUTH_TEMPLATE_TAG.tag())) {
            try {
                SeosObject readObject = new SeosInputStream(data).readObject();
                SeosInputStream inputStream = new SeosInputStream(readObject.seosData());
                SeosObject eleObj = inputStream.readObject();
                List<TemplateElement> elements = new ArrayList();
                // A leading data template also contributes its nested elements.
                if (eleObj.seosTag().tag() == DATA_TEMPLATE_TAG.tag()) {
                    // The nested elements come first in the list. If a later outer element carries
                    // the same tag, the constructor's put keeps the outer value.
                    elements.addAll(parseElements(eleObj.seosData()));
                }
                // The loop starts from the object already read, so a leading data template is also
                // stored under its own 0xE0 tag.
                while (eleObj != null) {
                    elements.add(new TemplateElement(eleObj.seosTag(), eleObj.seosData()));
                    eleObj = inputStream.readObject();
                }
                return new ResponseTemplate(elements);
            } catch (IOException e) {
                throw new SeosException("Failed to parse authentication template", e);
            }
        } else {
            throw new IllegalArgumentException("Expected authentication template (7c...), start: " + data[0]);
        }
    }

    public byte[] getValue(SeosTag seosTag) {
        return ArrayUtils.copy(this.entries.get(seosTag));
    }

    public byte[] toBytes() {
        FluentOutputStream fluentOutputStream = new FluentOutputStream();
        for (Map.Entry<SeosTag, byte[]> entry : this.entries.entrySet()) {
            // Each entry is written as tag bytes, then length, then value. All entries are
            // collected before the outer length is known.
            fluentOutputStream.write(entry.getKey().toBytes()).writeLength(entry.getValue().length).write(entry.getValue());
        }
        byte[] byteArray = fluentOutputStream.toByteArray();
        // The outer 0x7C wrapper is added last because its length field needs the size of the
        // complete inner encoding.
        return new FluentOutputStream().write(AUTH_TEMPLATE_TAG.toBytes()).writeLength(byteArray.length).write(byteArray).toByteArray();
    }

    public boolean containsTag(SeosTag seosTag) {
        return this.entries.containsKey(seosTag);
    }
}
