/*
 * Holds the fields of a register command and converts them to and from TLV bytes. serialize writes
 * final challenge, user name, attestation type, access token and each extension in that order,
 * then ByteUtils.wrap puts them under the 0x3402 tag. deserialize takes the value of the outer TLV
 * and walks the inner ones, keeping known tags and skipping the rest.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * background: 注册命令
 * <p>
 * tag: TAG_UAFV1_REGISTER_CMD = 0x3402
 * 
 **/
public class RegisterCommand {
	public short cmd = 0x3402;
	/** TAG_FINAL_CHALLENGE_HASH = 0x2E0A */
	public byte[] finalChallenge;
	/** TAG_USERNAME = 0x2806 */
	public String userName;
	/** TAG_ATTESTATION_TYPE = 0x2807 */
	public short attestationType;
	/** TAG_KEYHANDLE_ACCESS_TOKEN = 0x2805 */
	public String khAccessToken;
	/** TAG_EXTENSION = 0x3E11 */
	public List<TAG_EXTENSION> extensions = new ArrayList<TAG_EXTENSION>();

	public byte[] serialize() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteUtils.writeTlv(out, 0x2E0A, finalChallenge);
		// userName and khAccessToken are dereferenced here, so both must be set before serialize
		// is called.
		ByteUtils.writeTlv(out, 0x2806, userName.getBytes(StandardCharsets.UTF_8));
		ByteUtils.writeTlv(out, 0x2807, ByteUtils.le(attestationType, 2));
		ByteUtils.writeTlv(out, 0x2805, khAccessToken.getBytes(StandardCharsets.UTF_8));
		for (TAG_EXTENSION extension : extensions) {
			byte[] ext = extension.serialize();
			out.write(ext, 0, ext.length);
		}
		return ByteUtils.wrap(cmd, out);
	}

	public void deserialize(byte[] input) {
		// Reset first so deserializing twice does not keep earlier extensions.
		extensions = new ArrayList<TAG_EXTENSION>();
		byte[] body = ByteUtils.value(input, 0);
		// Each inner item is a 2-byte tag, a 2-byte length at p+2 and then the value; a length of
		// 32 moves p on by 36, and the loop stops once fewer than four bytes remain.
		for (int p = 0; p + 4 <= body.length; p += 4 + ByteUtils.readShort(body, p + 2, p + 4)) {
			byte[] v = ByteUtils.value(body, p);
			switch (ByteUtils.readShort(body, p, p + 2)) {
				case 0x2E0A:
					finalChallenge = v;
					break;
				case 0x2806:
					userName = new String(v, StandardCharsets.UTF_8);
					break;
				case 0x2807:
					attestationType = (short) ByteUtils.readShort(v, 0, 2);
					break;
				case 0x2805:
					khAccessToken = new String(v, StandardCharsets.UTF_8);
					break;
				case 0x3E11:
					TAG_EXTENSION extension = new TAG_EXTENSION();
					extension.parse(v);
					extensions.add(extension);
					break;
				default:
					break;
			}
		}
	}
}
