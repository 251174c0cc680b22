package app.ble;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of tags. Note that the implementation is not thread safe.
 */
public class TagList {

	/**
	 * TLV tags for Secure Channel processing
	 */
	public enum TagType {

		/**
		 * 85h tag for cryptograms.
		 */
		CRYPTOGRAM((byte)0x85),

		/**
		 * 97h tag for the expected length.
		 */
		LENGTH_EXPECTED((byte)0x97),

		/**
		 * 8Eh tag for the MAC.
		 */
		MAC((byte)0x8E),

		/**
		 * 99h tag for the status word.
		 */
		STATUS_WORD((byte)0x99),

		/**
		 * CDh tag for algorithm info.
		 */
		ALGORITHM_INFO((byte)0xCD);

		private final byte code;

		TagType(byte code) {
			this.code = code;
		}

		public static TagType fromCode(byte code) {
			for (TagType type : TagType.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}
			throw new EnumConstantNotPresentException(TagType.class, HexUtils.toHex(code));
		}

		public static TagType parseName(String name) {
			return Enum.valueOf(TagType.class, name);
		}

		public final byte getCode() {
			return code;
		}

	}

	private final List<TlvElement> tags = new ArrayList<>();

	public TagList(List<TlvElement> tags) {
		this.tags.addAll(tags);
	}

	public TagList(TlvElement... tag) {
		this(Arrays.asList(tag));
	}

	/**
	 * Creates tag list from parsing byte array.
	 *
	 * @param source bytes
	 * @return tag list
	 */
	public static TagList fromBytes(byte[] source) {
		return new TagList(parseTags(source));
	}

	private static List<TlvElement> parseTags(byte[] source) {
		final List<TlvElement> extractedTags = new ArrayList<>();
		final SeosInputStream stream = new SeosInputStream(source);
		try {
			for (;;) {
				final SeosObject seosObject = stream.readObject();
				if (seosObject == null) {
					break;
				}
				addParsedTag(extractedTags, seosObject);
			}
		} catch (IOException e) {
			throw new SeosException("Failed to read tag list from stream, data: " + HexUtils.toHex(source), e);
		}
		return extractedTags;
	}

	private static void addParsedTag(final List<TlvElement> extractedTags, final SeosObject seosObject) {
		try {
			final TagType type = TagType.fromCode((byte) seosObject.seosTag().tag());
			extractedTags.add(new TlvElement(type, seosObject.seosData()));
		} catch (EnumConstantNotPresentException e) {
			// TLVObject with unknown tag, exclude it from the resulting list
		}
	}

	/**
	 * Serializes list of tags with their values into a byte array.
	 * @return serialized tag information
	 */
	public byte[] toBytes() {
		final FluentOutputStream str = new FluentOutputStream();
		for (TlvElement tag : tags) {
			str.write(tag.encode());
		}
		return str.toByteArray();
	}

	public void addTag(TlvElement tag) {
		this.tags.add(tag);
	}

	/**
	 * Exposes list without MAC tag
	 *
	 * @return raw byte[] without MAC tag
	 */
	public byte[] toBytesWithoutMac() {
		final FluentOutputStream str = new FluentOutputStream();
		for (TlvElement bytes : tags) {
			if (bytes.getKind() != TagType.MAC) {
				str.write(bytes.encode());
			}
		}
		return str.toByteArray();
	}

	/**
	 * Finds for a tag with the specific type.
	 *
	 * @param tag type of the tag to be searched
	 * @return tag data or {@code null} if not found
	 */
	public TlvElement findTag(TagType tag) {
		for (TlvElement element : tags) {
			if (element.getKind() == tag) {
				return element;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder("{");
		for (final Iterator<TlvElement> i = tags.iterator(); i.hasNext(); ) {
			str.append(i.next());
			if (i.hasNext()) {
				str.append(", ");
			}
		}
		return str.append('}').toString();
	}

}
