package app.ble.gatt;

import android.util.Pair;

import app.ble.key.KeyStoreImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * JustIN Mobile Protocol stack layer
 */
public class JustinMobileProtocol
{

	// instance vars
	private Logger   log                    = LoggerFactory.getLogger(JustinMobileProtocol.class);
	private Transport    transport          = null;
	private KeyProvider  keyProvider        = null;
	/**
	 * Key in use: set at construction for non-HCE transports, replaced by an accepted OPEN,
	 * cleared when the OPEN lookup throws.
	 */
	private KeyStoreImpl    key = null;
	/**
	 * Gates writes to every tag except AUDIT and LEGACY_AUDIT. Becomes true with the current key,
	 * or takes the flag returned on OPEN.
	 */
	private boolean readWriteEnabled        = false;
	// state machine
	private StateMachine<StateListener> stateMachine;
	/**
	 * Holds the current state that processCommand switches on.
	 */
	private StateListener stateListener;


	/**
	 * JustinMobileProtocol states
	 *
	 */
	enum ProtocolState implements State
	{
		/**
		 * Waiting for OPEN; any other command gets GENERIC_ERROR.
		 */
		READY,
		/**
		 * Accepts READ TAG, WRITE TAG and CLOSE; another OPEN gets GENERIC_ERROR.
		 */
		CONNECTED
	}


	/**
	 * JustinMobileProtocol events
	 *
	 */
	private enum ProtocolEvent implements Event
	{
		onOpen,
		onClose
	}


	/**
	 * JustinMobileProtocol state listener
	 */
	private class StateListener extends EventSink {

	}

	/**
	 * Constructor. Builds the state machine and, unless the transport is a
	 * {@link HceStackCoordinator}, retrieves the current key from {@link KeyProvider}
	 *
	 * @param transport Transport implementation.
	 * @param keyProvider Passed KeyProvider.
	 */
	public JustinMobileProtocol(Transport transport, KeyProvider keyProvider)
	{
		log.debug("Initializing JustIN Mobile Protocol layer");

		this.transport   = transport;
		this.keyProvider = keyProvider;
		// Must run after transport and keyProvider are set, since initStateMachine reads both.
		this.initStateMachine();

		log.debug("JustIN Mobile Protocol layer initialized");
	}


	/**
	 * Generate state machine for the protocol
	 */
	private void initStateMachine()
			throws ProtocolException
	{
		// The machine starts in READY. onOpen leads to CONNECTED and onClose leads back to READY.
		StateFactory b = StateFactory.from(ProtocolState.READY);
		Transition openTransition = StateFactory.on(ProtocolEvent.onOpen).to(ProtocolState.CONNECTED);
		Transition closeTransition = StateFactory.on(ProtocolEvent.onClose).to(ProtocolState.READY);
		closeTransition.chain();
		openTransition.chain(closeTransition);

		this.stateMachine = b.build(openTransition);
		this.stateMachine.setLogger(new StateLogger());

		this.stateListener = new StateListener();
		this.stateMachine.addListener(this.stateListener);

		// other transports start connected, using the current key
		if (!(this.transport instanceof HceStackCoordinator))
		{
			// Non-HCE transports never send OPEN, so the machine is moved to CONNECTED before the
			// key is fetched.
			this.stateMachine.fire(ProtocolEvent.onOpen, this.stateListener);

			try
			{
				// If this throws, the machine stays CONNECTED with no key and readWriteEnabled
				// stays false, so later tag commands throw ProtocolException.
				this.key = this.keyProvider.getCurrent();
				this.readWriteEnabled = true;
			}
			catch (Exception e)
			{
				log.debug("Failed retrieving Key: "+e.getLocalizedMessage());
				this.key = null;
			}
		}
	}


	/**
	 * Identify the type of command of the apdu
	 * Codes:
	 * - 00: Open
	 * - 01: Close
	 * - 02: Read tag
	 * - 03: Write tag
	 * Open Command data: 08 bytes used to build the key identifier
	 * Read Tag Command data: 01 byte tag number
	 * Write Tag Command data: 01 byte tag number | variable tag value
	 */
	private CommandType parseCommand(byte[] data)
			throws ProtocolException
	{
		// Null or empty input throws instead of producing an error response, and processCommand
		// passes it on to its caller.
		if ( (data == null) || (data.length < 1) )
			throw new ProtocolException("Invalid JustIN Mobile Protocol Command size");

		// Only the first byte is read here; length and payload are checked by the validate
		// methods.
		switch (data[0])
		{
			case 0x00:
			{
				log.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: "+ByteUtils.toHex(data));
				return CommandType.Open;
			}

			case 0x01:
			{
				log.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: "+ByteUtils.toHex(data));
				return CommandType.Close;
			}

			case 0x02:
			{
				log.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: "+ByteUtils.toHex(data));
				return CommandType.ReadTag;
			}

			case 0x03:
			{
				log.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: "+ByteUtils.toHex(data));
				return CommandType.WriteTag;
			}

			// Any other leading byte, e.g. 0x04, throws.
			default:
				throw new ProtocolException("Invalid JustIN Mobile Protocol Command Tag");
		}
	}


	/**
	 * Read key number (kN) data
	 */
	private byte[] readKeyNumber()
	{
		// Throws when there is no key or it has no KEY_NUMBER tag.
		AttributeId tagId = new AttributeId(AttributeId.KEY_NUMBER);

		if (this.key == null || this.key.get(tagId) == null)
			throw new ProtocolException("Key wasn't initialized");

		return this.key.get(tagId).getValue();
	}


	/**
	 * Encodes code to byte array
	 */
	private byte[] encodeStatus(ResultCode statusCode)
	{
		return new byte[] {statusCode.getCode()};
	}


	/**
	 * Encode response from a pair code, data to a byte array
	 */
	private byte[] encodeResponse(Pair<ResultCode, byte[]> resultTagDataPair)
	{
		// For any non-success code only this byte is sent and the data is ignored, so it may be
		// null then.
		byte[] resultEncoded = new byte[] {resultTagDataPair.first.getCode()};

		if (resultTagDataPair.first != ResultCode.SUCCESS)
			return resultEncoded;

		// Success layout is the code byte then the data, e.g. SUCCESS with {0xAA, 0xBB} gives
		// {0x00, 0xAA, 0xBB}.
		byte[] response = new byte[1 + resultTagDataPair.second.length];
		System.arraycopy(resultEncoded, 0, response, 0, resultEncoded.length);
		System.arraycopy(resultTagDataPair.second, 0, response, resultEncoded.length, resultTagDataPair.second.length);
		return response;
	}


	/**
	 * Handle Close Command data, storing the last operation result if present.
	 *
	 * @throws ProtocolException If the key is not present.
	 */
	private ResultCode handleClose(byte[] apdu)
			throws ProtocolException
	{
		// validateClose requires exactly two bytes, so the operation result byte is always present
		// when called from processCommand.
		if (this.key == null)
			throw new ProtocolException("No key is present");

		// store last operation result in audit tag
		if (apdu.length > 1)
			this.updateOpResult(apdu[1]);

		return ResultCode.SUCCESS;
	}


	/**
	 * Handle Write Tag Command data
	 *
	 * @return result of writing the tag data
	 */
	private ResultCode writeTagPacket(byte[] apdu, boolean secure)
			throws ProtocolException
	{
		if (this.key == null)
			throw new ProtocolException("No key is present or requested tag is not valid");
		
		// Byte 1 is the tag number and the rest is the value. validateWriteTag only requires two
		// bytes, so the value may be empty.
		AttributeId  tagId = new AttributeId(new byte[] {apdu[1]});
		// e.g. {0x03, t, 0x11, 0x22} writes {0x11, 0x22} to tag t.
		byte[] data  = new byte[apdu.length - 2];
		System.arraycopy(apdu, 2, data, 0, apdu.length - 2);
		return this.writeTagData(tagId, data, secure);
	}


	/**
	 * Writes data to a key tag.
	 *
	 * @return SUCCESS if no exceptions, NOT_FOUND when Tag is not accessible or GENERIC_ERROR when writing is not allowed
	 */
	private ResultCode writeTagData(AttributeId tagId, byte[] data, boolean secure)
			throws ProtocolException
	{
		if (this.key == null)
			throw new ProtocolException("Key wasn't retrieved on initialization");

		log.debug("JustIN Mobile Protocol layer (writeTagData)");
		// Checks run in order (existence, protection, WRITABLE, security), and each failure
		// returns a code instead of throwing.
		Characteristic tag = this.key.get(tagId);

		if (tag == null)
		{
			log.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code");
			return ResultCode.NOT_FOUND;
		}

		// protected tags cannot be written
		if (tag.isProtected())
		{
			// A protected tag is refused even inside a secure session.
			log.debug("JustIN Mobile Protocol layer (writeTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): Forbidden");
			return ResultCode.GENERIC_ERROR;
		}

		// verify if the tag is writable
		if (!tag.getPermissions().contains(Characteristic.Permission.WRITABLE))
		{
			log.debug("JustIN Mobile Protocol layer (writeTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): Tag not writable");
			return ResultCode.NOT_FOUND;
		}

		// verify secure write
		if (!secure && !tag.getPermissions().contains(Characteristic.Permission.WRITE_WITHOUT_SECURITY))
		{
			log.debug("JustIN Mobile Protocol layer (writeTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): WRITE_WITHOUT_SECURITY flag missing while not in a session");
			return ResultCode.GENERIC_ERROR;
		}
		else if (tag.getId().equals(new AttributeId(AttributeId.AUDIT)))
		{
			// AUDIT is stored here once the security check passes, before readWriteEnabled is
			// looked at.
			this.updateAuditAndOpResult(data);
			return ResultCode.SUCCESS;
		}

		// LEGACY_AUDIT is exempt from readWriteEnabled; all other remaining tags need it.
		if (!this.readWriteEnabled && !tagId.equals(new AttributeId(AttributeId.LEGACY_AUDIT)))
		{
			log.debug("JustIN Mobile Protocol layer (writeTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): R/W operation not enabled");
			return ResultCode.NOT_FOUND;
		}

		log.debug("JustIN Mobile Protocol layer (writeTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): Got "+ByteUtils.toHex(data));

		// LEGACY_AUDIT data is reformatted into the AUDIT tag, not stored under its own id. A
		// value that is not 29 bytes throws ProtocolException rather than returning a code.
		if (tag.getId().equals(new AttributeId(AttributeId.LEGACY_AUDIT)))
			this.updateLegacyAudit(data);
		else if (tag.getId().equals(new AttributeId(AttributeId.AUDIT)))
			this.updateAuditAndOpResult(data);
		else
		{
			// The key is put back after the value changes so the store holds the new value.
			tag.setValue(data);
			this.key.put(tag);
		}

		return ResultCode.SUCCESS;
	}


	/**
	 * Read Tag from a packet
	 */
	private Pair<ResultCode, byte[]> getTagDataFromPacket(byte[] apdu, boolean secure)
			throws ProtocolException
	{
		if (this.key == null)
			throw new ProtocolException("No key is present or requested tag is not valid");
		
		// validateReadTag guarantees exactly two bytes; byte 1 is the tag number.
		AttributeId tagId = new AttributeId(new byte[] {apdu[1]});
		return this.getTagData(tagId, secure);
	}


	/**
	 * Returns the data associated to a TAG ID, checking its permissions and whether a secure session is open
	 *
	 * @return Pair(ResultCode, byte[]) where byte[] may be null
	 */
	private Pair<ResultCode, byte[]> getTagData(AttributeId tagId, boolean secure)
			throws ProtocolException
	{
		if (this.key == null)
			throw new ProtocolException("Key wasn't initialized");
		
		log.debug("JustIN Mobile Protocol layer (getTagData)");

		Characteristic tag = this.key.get(tagId);

		if (tag == null)
		{
			log.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key");
			return new Pair<>(ResultCode.NOT_FOUND, null);
		}

		// protected tag
		if (tag.isProtected())
		{
			log.debug("JustIN Mobile Protocol layer (getTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): Sending " + tag.getValueHex());
			// A protected tag is returned without the READABLE or session checks.
			return new Pair<>(ResultCode.SUCCESS, tag.getValue());
		}

		// verify if the tag is readable
		if (!tag.getPermissions().contains(Characteristic.Permission.READABLE))
		{
			log.debug("JustIN Mobile Protocol layer (getTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): Tag not readable");
			return new Pair<>(ResultCode.NOT_FOUND, null);
		}

		// verify secure read
		if (!secure && !tag.getPermissions().contains(Characteristic.Permission.READ_WITHOUT_SECURITY))
		{
			// An unreadable tag yields NOT_FOUND. A readable one lacking READ_WITHOUT_SECURITY
			// yields GENERIC_ERROR outside a secure channel.
			log.debug("JustIN Mobile Protocol layer (getTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): READ_WITHOUT_SECURITY flag missing while not in a session");
			return new Pair<>(ResultCode.GENERIC_ERROR, null);
		}

		log.debug("JustIN Mobile Protocol layer (getTagData - "+ByteUtils.toHex(tag.getId().bytes)+"): Sending " + tag.getValueHex());
		return new Pair<>(ResultCode.SUCCESS, tag.getValue());
	}


	/**
	 * Validate an OPEN Command packet
	 *
	 * @return SUCCESS or GENERIC_ERROR
	 */
	private ResultCode validateOpen(byte[] apdu)
	{
		// OPEN is exactly nine bytes: 0x00 and eight identifier bytes.
		if (apdu == null)
		{
			log.debug("Invalid OPEN is null");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu.length != 9)
		{
			log.debug("Invalid OPEN size");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu[0] != 0x00)
		{
			log.debug("Invalid OPEN Command value");
			return ResultCode.GENERIC_ERROR;
		}

		else
			return ResultCode.SUCCESS;
	}


	/**
	 * Handle OPEN Command packet
	 *
	 * @return SUCCESS or NOT_FOUND
	 */
	private ResultCode handleOpen(byte[] apdu)
	{
		// The identifier is built from 10 bytes: the eight bytes after the command code, then the
		// first and last bytes of their digest.
		byte[] firstPart = new byte[8];
		System.arraycopy(apdu, 1, firstPart, 0, 8);

		byte[] secondPart = CryptoUtil.digest(firstPart);
		byte[] result = new byte[10];
		System.arraycopy(firstPart, 0, result, 0, 8);
		result[8] = secondPart[0];
		result[9] = secondPart[secondPart.length - 1];
		String identifier = KeyIdentifierFormat.format(result);

		try
		{
			// If the key or the flag is null, the current key and flag are left unchanged and
			// NOT_FOUND is returned.
			Pair<KeyStoreImpl, Boolean> keyWithFlag = this.keyProvider.lookupWithFlag(identifier);
			
			if ( (keyWithFlag.first == null) || (keyWithFlag.second == null))
			{
				log.error("Failed processing OPEN Command: Invalid key retrieved");
				return ResultCode.NOT_FOUND;
			}

			else
			{
				this.key = keyWithFlag.first;
				this.readWriteEnabled = keyWithFlag.second.booleanValue();
				return ResultCode.SUCCESS;
			}
		}
		
		catch (Exception e)
		{
			// A throwing lookup clears the key, so later tag commands throw until an OPEN
			// succeeds.
			log.debug("Failed processing OPEN Command: "+e.getLocalizedMessage());
			this.key = null;
			return ResultCode.NOT_FOUND;
		}
	}


	/**
	 * Validate a READ TAG Command packet
	 *
	 * @return SUCCESS or GENERIC_ERROR
	 */
	private ResultCode validateReadTag(byte[] apdu)
	{
		// READ TAG is exactly two bytes: 0x02 and the tag number.
		if (apdu == null)
		{
			log.debug("Invalid READ TAG is null");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu.length != 2)
		{
			log.debug("Invalid READ TAG size");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu[0] != 0x02)
		{
			log.debug("Invalid READ TAG Command value");
			return ResultCode.GENERIC_ERROR;
		}

		return ResultCode.SUCCESS;
	}


	/**
	 * Validate a CLOSE Command packet
	 *
	 * @return SUCCESS or GENERIC_ERROR
	 */
	private ResultCode validateClose(byte[] apdu)
	{
		// CLOSE is exactly two bytes: 0x01 and the operation result.
		if (apdu == null)
		{
			log.debug("Invalid CLOSE is null");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu.length != 2)
		{
			log.debug("Invalid CLOSE size");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu[0] != 0x01)
		{
			log.debug("Invalid CLOSE Command value");
			return ResultCode.GENERIC_ERROR;
		}

		return ResultCode.SUCCESS;
	}


	/**
	 * Validate a WRITE TAG Command packet
	 *
	 * @return SUCCESS or GENERIC_ERROR
	 */
	private ResultCode validateWriteTag(byte[] apdu)
	{
		// WRITE TAG needs at least 0x03 and a tag number; the value may be empty.
		if (apdu == null)
		{
			log.debug("Invalid WRITE TAG is null");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu.length < 2)
		{
			log.debug("Invalid WRITE TAG size");
			return ResultCode.GENERIC_ERROR;
		}

		else if (apdu[0] != 0x03)
		{
			log.debug("Invalid WRITE TAG Command value");
			return ResultCode.GENERIC_ERROR;
		}

		return ResultCode.SUCCESS;
	}



	/**
	 * Updates the opResult in the audit Tag
	 *
	 * @param opResult - result code to be set
	 */
	private void updateOpResult(byte opResult)
	{
		if (this.key == null)
			throw new ProtocolException("Key wasn't retrieved on initialization");

		// the first byte of the audit tag holds the operation result
		Characteristic tag;
		try
		{
			byte[] currentData;
			// Any failure here, including an absent AUDIT tag, is only logged, so CLOSE still
			// reports SUCCESS.
			tag = this.key.get(new AttributeId(AttributeId.AUDIT));
			currentData = tag.getValue();
			if(currentData == null || currentData.length == 0)
			{
				// An empty value becomes one byte; otherwise only byte 0 changes, e.g. {0x05,
				// 0x10} with result 0x01 becomes {0x01, 0x10}.
				currentData = new byte[1];
			}
			currentData[0] = opResult;
			tag.setValue(currentData);
			this.key.put(tag);
			log.debug("JustIN Mobile Protocol layer, updateOpResult set as " + opResult);
		}
		catch (Exception e)
		{
			log.error("JustIN Mobile Protocol layer," + "updateOpResult: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Updates the audit Tag
	 *
	 * @param data - data coming from a WriteTagData PDU
	 */

	private void updateAuditAndOpResult(byte[] data)
	{
		Characteristic tag;
		if (this.key == null)
			throw new ProtocolException("Key wasn't retrieved on initialization");
		// Empty data throws before anything changes; later failures are only logged.
		if(data == null || data.length < 1)
			throw new ProtocolException("Invalid audit and opResult size");
		try
		{
			tag = this.key.get(new AttributeId(AttributeId.AUDIT));
			// The whole AUDIT value is replaced by the raw packet of a ResponsePacket built from
			// data.
			tag.setValue(new ResponsePacket(data).getRawPacket());
			this.key.put(tag);
		}
		catch (Exception e)
		{
			log.error("JustIN Mobile Protocol layer, " + "updateAudit: "+e.getLocalizedMessage());
		}

	}


	/**
	 * Updates the audit Tag from legacy audit data: 13 bytes of remaining audit data followed by 16 bytes of
	 * current operation.
	 *
	 * @param data - data coming from a WriteTagData PDU
	 */
	private void updateLegacyAudit(byte[] data)
	{
		Characteristic tag;
		if (this.key == null)
			throw new ProtocolException("Key wasn't retrieved on initialization");
		
		// Exactly 29 bytes: 13 of remaining audit data, then 16 of current operation.
		if (	(data == null) ||
				(data.length != (13 + 16)))
		{
			throw new ProtocolException("Invalid legacy audit size");
		}
		
		try
		{
			tag = this.key.get(new AttributeId(AttributeId.AUDIT));
			byte[] oldRemainingBytes = tag.getValue();

			// value for the new remaining audit data
			byte[] value = new byte[13];
			System.arraycopy(data, 0, value, 0, value.length);			
			// Remaining data is TLV tag 2 and current operation is tag 1; tag 2 is encoded first.
			TlvObject remainingData = new TlvObject(2L, value);


			// encode current operation
			value = new byte[16];
			System.arraycopy(data, 13, value, 0, value.length);
			TlvObject currentOperation = new TlvObject(1L, value);

			List<TlvObject> tlvList = new ArrayList<TlvObject>();
			tlvList.add(remainingData);
			tlvList.add(currentOperation);


			// Keeps byte 0 of the old AUDIT value, which holds the operation result. An empty old
			// value gives 0x00.
			byte currentResult = 0x00;
			if (oldRemainingBytes.length > 0)
				currentResult = oldRemainingBytes[0];
			
			// The new value is that result byte followed by the BER-TLV encoding of both objects.
			ResponsePacket responsePacket = new ResponsePacket(ByteUtils.prependByte(currentResult, new BerTlvCodec().encodeAll(tlvList)));
			tag.setValue(responsePacket.getRawPacket());
			this.key.put(tag);
		}
		catch (Exception e)
		{
			log.error("JustIN Mobile Protocol layer, " + "updateAudit: "+e.getLocalizedMessage());
		}
	}


	/**
	 * Returns the current key number. 
	 * 
	 * @return kN Current key number
	 */
	protected byte[] getKeyNumber()
	{
		// Throws when no key is selected. A key without KEY_NUMBER also throws, in readKeyNumber.
		if (this.key == null)
			throw new ProtocolException("No key selected, cannot provide kN");

		return this.readKeyNumber();
	}


	/**
	 * Encodes ResultCode to byte array
	 */
	private byte[] encodeResultBytes(ResultCode resultCode)
	{
		// Same single-byte encoding as encodeStatus.
		byte[] response = new byte[1];

		response[0] = resultCode.getCode();

		return response;
	}


	/**
	 * Encodes ResultCode to byte array
	 */
	private byte[] encodeResult(ResultCode resultCode)
	{
		byte[] response = new byte[1];

		response[0] = resultCode.getCode();

		return response;
	}


	/**
	 * Processes a command APDU and builds a response APDU. This command will choose the correct methods to handle the
	 * APDU
	 *
	 * @return response APDU
	 */
	public byte[] processCommand(byte[] apdu, boolean secureChannelOn)
	{
		log.debug("JustIN Mobile Protocol layer, identifying command for packet: "+ByteUtils.toHex(apdu));
		// Malformed input throws here, before the state is read, so it never changes state.
		CommandType cmd = this.parseCommand(apdu);
		ProtocolState state = (ProtocolState) this.stateListener.getState();
		
		try
		{
			switch (state)
			{
				case READY:
				{
					if (cmd == CommandType.Open)
					{
						log.debug("JustIN Mobile Protocol layer, treating OPEN command: "+ByteUtils.toHex(apdu));

						ResultCode resultCode = this.validateOpen(apdu);
						// A valid OPEN answers with handleOpen's status. An invalid one sends only
						// the GENERIC_ERROR byte, since encodeResponse drops data on failure.
						byte[] resultTagDataPair = (resultCode == ResultCode.SUCCESS ? 
							this.encodeStatus(this.handleOpen(apdu)) :
							this.encodeResponse(new Pair<ResultCode, byte[]>(resultCode, new byte[0])));
						
						log.debug("JustIN Mobile Protocol layer, responding to OPEN command: "+ByteUtils.toHex(resultTagDataPair));
						
						// Only an accepted OPEN connects; a rejected one stays READY.
						if (resultTagDataPair[0] == ResultCode.SUCCESS.getCode())
							this.stateMachine.fire(ProtocolEvent.onOpen, this.stateListener);
						return resultTagDataPair;
					}
					else
					{
						log.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY");
						return this.encodeStatus(ResultCode.GENERIC_ERROR);
					}
				}

				case CONNECTED:
				{
					switch (cmd)
					{
						case ReadTag:
						{
							log.debug("JustIN Mobile Protocol layer, treating READ TAG command: "+ByteUtils.toHex(apdu));

							ResultCode resultCode = this.validateReadTag(apdu);
							// getTagDataFromPacket is reached only after the length check, so
							// reading byte 1 stays in range.
							byte[] resultTagDataPair =
									this.encodeResponse((resultCode == ResultCode.SUCCESS ?
									this.getTagDataFromPacket(apdu, secureChannelOn) :
									new Pair<ResultCode, byte[]>(resultCode, new byte[0])));

							log.debug("JustIN Mobile Protocol layer, responding to READ TAG command: "+ByteUtils.toHex(resultTagDataPair));
							return resultTagDataPair;
						}

						case WriteTag:
						{
							log.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: "+ByteUtils.toHex(apdu));

							ResultCode resultCode = this.validateWriteTag(apdu);
							// Write responses carry only the status byte.
							byte resultTagDataPair[] = this.encodeResult((resultCode == ResultCode.SUCCESS ?
									this.writeTagPacket(apdu, secureChannelOn) :
									resultCode));

							log.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: "+ByteUtils.toHex(resultTagDataPair));
							return resultTagDataPair;
						}

						case Close:
						{
							log.debug("JustIN Mobile Protocol layer, treating CLOSE command: "+ByteUtils.toHex(apdu));

							ResultCode resultCode = this.validateClose(apdu);
							// A CLOSE that fails validation still returns to READY. A
							// ProtocolException from handleClose leaves before the transition.
							byte[] resultTagDataPair = (resultCode == ResultCode.SUCCESS ?
									this.encodeResultBytes(this.handleClose(apdu)) :
									this.encodeResultBytes(resultCode));

							log.debug("JustIN Mobile Protocol layer, responding to CLOSE command: "+ByteUtils.toHex(resultTagDataPair));

							// session is no longer open
							this.stateMachine.fire(ProtocolEvent.onClose, this.stateListener);
							return resultTagDataPair;
						}

						case Open:
						{
							// A repeated OPEN while connected is rejected and the state is kept.
							return this.encodeStatus(ResultCode.GENERIC_ERROR);
						}
					}
				}
			}
		}
		catch (LogicViolationException e)
		{
			log.error("Invalid event, logic violation: "+e.getLocalizedMessage());
			// Only state machine violations are wrapped here; ProtocolException from the handlers
			// passes through unchanged.
			throw new ProtocolException(e.getLocalizedMessage());
		}

		// Both inner switches return for every command, so this is reached only for a state other
		// than READY or CONNECTED.
		throw new ProtocolException("Unrecognized JustIN Mobile Protocol Stack status");
	}


	/**
	 * Result codes sent in responses
	 */
	private enum ResultCode
	{
		/**
		 * Wire values; one of these bytes leads every response.
		 */
		SUCCESS       ((byte) 0x00),
		GENERIC_ERROR ((byte) 0x01),
		NOT_FOUND     ((byte) 0x02);

		private byte code;

		/**
		 * Generates a result code Enum with the given association
		 */
		ResultCode(byte code)
		{
			this.code = code;
		}


		/**
		 * Returns the associated code
		 */
		public byte getCode()
		{
			return this.code;
		}
	}


	/**
	 * APDU Command types
	 */
	enum CommandType
	{
		Open,
		Close,
		ReadTag,
		WriteTag
	}

}
