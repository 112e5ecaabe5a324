/*
 * Carries a one-byte mouse mode. writePacket emits the header then the byte, while readPacket and
 * readData read only the byte, since the dispatcher reads the header first.
 */
package com.fennolio.redirection.protocol;

import com.fennolio.redirection.RedirectionException;

import java.nio.ByteBuffer;

public final class AST2000MouseModeRequestData extends RedirPacket {

	public byte mouse_mode;

	public AST2000MouseModeRequestData() {
			header = new AST2000IVTPHeader();
			// A default-built packet reports mode 0 until a value is set.
			mouse_mode = 0;
		}


		public AST2000MouseModeRequestData(AST2000IVTPHeader header) {
			if (header == null)
				throw new NullPointerException(
						"Null header not permitted in constructor");
			else
				this.header = header;
		}

		public void writePacket(ByteBuffer bb) {
			header.write(bb);
			bb.put(mouse_mode);
		}

		public void readData(ByteBuffer bb) {
			mouse_mode = bb.get();
		}

		public void readPacket(ByteBuffer bb) throws RedirectionException {
			readData(bb);
		}

	}
