package app.ble.gatt;

/**
 * JustIN Mobile stack implementation.
 */
public class JustinStack0100 implements ProtocolStack
{

	// instance
	private Logger  log = LoggerFactory.getLogger(JustinStack0100.class);
	// layers
	private JustinMobileProtocol    protocol  = null;
	private StackLayer layer     = null;


	/**
	 * Default constructor
	 *
	 * @param transport Transport protocol layer to be used.
	 * @param keyProvider Passed KeyProvider
	 */
	public JustinStack0100(Transport transport, KeyProvider keyProvider)
	{
		log.debug("Initializing JustinStack0100 layer");
		// The protocol must exist before StackLayer wraps it. For non-HCE transports, building it
		// already connects and fetches the key.
		this.protocol = new JustinMobileProtocol(transport, keyProvider);
		this.layer = new StackLayer(this.protocol);

		log.debug("JustinStack0100 layer initialized");
	}


	/**
	 * Forwards the packet to the stack layer.
	 */
	public byte[] processPacket(byte[] packet)
	{
		// Nothing is caught here; whatever StackLayer returns or throws reaches the caller.
		return this.layer.processPacket(packet);
	}
}
