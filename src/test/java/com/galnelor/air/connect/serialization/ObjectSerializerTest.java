/*
 * Round-trips a ServerState through ObjectSerializer and ObjectDeserializer over an in-memory byte
 * stream and compares the result with the original. The model classes are registered with the
 * shared ClassRegistry before anything is serialized.
 */
package com.galnelor.air.connect.serialization;

import static org.junit.Assert.assertEquals;

import com.galnelor.air.remote.v0100.model.AddressAndPort;
import com.galnelor.air.remote.v0100.model.ModelClassRegistry;
import com.galnelor.air.remote.v0100.model.ServerState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ObjectSerializerTest
{
	@Test
	public void serverStateRoundTrip() throws Exception
	{
		new ModelClassRegistry().register(ClassRegistry.getInstance());
		ServerState state = new ServerState();
		// longer than writeUTF allows
		state.setServerPin(new String(new char[70000]).replace('\0', 'x'));
		// The non-ASCII character checks that text keeps its characters through the round trip.
		state.setBonjourName("Server \u00e9");
		state.setAddresses(new ArrayList<AddressAndPort>(Arrays.asList(
			new AddressAndPort("192.168.1.2", 45631, false), new AddressAndPort(null, 45632, true))));
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectSerializer(new DataOutputStream(bytes)).serialize(state);
		ServerState read = (ServerState)new ObjectDeserializer(
			new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).deserialize();
		
		assertEquals(state, read);
		// lists come back mutable
		read.getAddresses().remove(0);
	}
}
