/*
 * Device stand-in, not a driver: a replacement libusb-0.1.so.4 that Debian's libusbJava.so loads
 * when LD_LIBRARY_PATH names stubs/lib. It shows one bus with one measuring device (vendor 0x0483,
 * product 0x1200, configuration 1, interface 0, bulk endpoints 0x81 in and 0x01 out) and answers
 * the frames that USBHandler sends, keeping the material names in memory per language and slot.
 * The file named by STAND_IN_DEVICE, read at every open, holds "id version model slots"
 * (default "2 310 3 5"); a slot at or past slots gets no answer. Only the functions that
 * libusbJava calls for this program are here.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <usb.h>

#define NAME_LENGTH 18

struct usb_dev_handle
{
	int open;
};

static struct usb_endpoint_descriptor endpoints[2] = {
	{ USB_DT_ENDPOINT_SIZE, USB_DT_ENDPOINT, 0x81, USB_ENDPOINT_TYPE_BULK, 64 },
	{ USB_DT_ENDPOINT_SIZE, USB_DT_ENDPOINT, 0x01, USB_ENDPOINT_TYPE_BULK, 64 }
};
static struct usb_interface_descriptor altsetting = {
	USB_DT_INTERFACE_SIZE, USB_DT_INTERFACE, 0, 0, 2, 0xFF, 0, 0, 0, endpoints
};
static struct usb_interface interface = { &altsetting, 1 };
static struct usb_config_descriptor config = {
	USB_DT_CONFIG_SIZE, USB_DT_CONFIG, USB_DT_CONFIG_SIZE + USB_DT_INTERFACE_SIZE + 2 * USB_DT_ENDPOINT_SIZE,
	1, 1, 0, 0x80, 50, &interface
};
static struct usb_device device;
static struct usb_bus bus;
static struct usb_dev_handle handle;

static int product[3];
static int slots;
/* names[language][slot]; a first byte of 0xFF marks a slot that is not set */
static unsigned char names[256][256][NAME_LENGTH];
static int names_ready = 0;

static unsigned char answer[1 + NAME_LENGTH];
static int answer_length = 0;
static const char *error_text = "no error";

void usb_init(void)
{
	if (names_ready) return;
	memset(names, 0xFF, sizeof(names));
	names_ready = 1;

	strcpy(bus.dirname, "001");
	bus.devices = &device;
	strcpy(device.filename, "001");
	device.bus = &bus;
	device.descriptor.bLength = USB_DT_DEVICE_SIZE;
	device.descriptor.bDescriptorType = USB_DT_DEVICE;
	device.descriptor.bcdUSB = 0x0200;
	device.descriptor.bMaxPacketSize0 = 64;
	device.descriptor.idVendor = 0x0483;
	device.descriptor.idProduct = 0x1200;
	device.descriptor.bNumConfigurations = 1;
	device.config = &config;
	device.devnum = 1;
}

int usb_find_busses(void)
{
	return 0;
}

int usb_find_devices(void)
{
	return 0;
}

struct usb_bus *usb_get_busses(void)
{
	return &bus;
}

usb_dev_handle *usb_open(struct usb_device *dev)
{
	const char *path = getenv("STAND_IN_DEVICE");
	FILE *file = path ? fopen(path, "r") : NULL;

	product[0] = 2;
	product[1] = 310;
	product[2] = 3;
	slots = 5;
	if (file)
	{
		if (fscanf(file, "%d %d %d %d", &product[0], &product[1], &product[2], &slots) != 4)
			fprintf(stderr, "stand-in: %s is not \"id version model slots\"\n", path);
		fclose(file);
	}

	answer_length = 0;
	handle.open = 1;
	return &handle;
}

int usb_close(usb_dev_handle *dev)
{
	dev->open = 0;
	return 0;
}

int usb_set_configuration(usb_dev_handle *dev, int configuration)
{
	return 0;
}

int usb_claim_interface(usb_dev_handle *dev, int interface)
{
	return 0;
}

int usb_release_interface(usb_dev_handle *dev, int interface)
{
	return 0;
}

int usb_reset(usb_dev_handle *dev)
{
	answer_length = 0;
	return 0;
}

char *usb_strerror(void)
{
	return (char *)error_text;
}

int usb_bulk_write(usb_dev_handle *dev, int ep, const char *bytes, int size, int timeout)
{
	const unsigned char *frame = (const unsigned char *)bytes;
	int i;

	if (size < 1) return size;

	switch (frame[0])
	{
	case 0x01:
		for (i = 0; i < 3; i++)
		{
			answer[2 * i] = product[i] & 0xFF;
			answer[2 * i + 1] = (product[i] >> 8) & 0xFF;
		}
		answer_length = 6;
		break;

	case 0x03:
		answer[0] = NAME_LENGTH;
		answer_length = 1;
		break;

	case 0x02:
		if (size < 4) break;
		if (frame[3] >= slots)
		{
			error_text = "stand-in: no answer for this slot";
			return -ETIMEDOUT;
		}
		if (frame[1] == 0 || frame[1] == 100)
		{
			answer[0] = 0;
			memcpy(answer + 1, names[frame[2]][frame[3]], NAME_LENGTH);
			answer_length = 1 + NAME_LENGTH;
		}
		if ((frame[1] == 1 || frame[1] == 101) && size > 4)
			memcpy(names[frame[2]][frame[3]], frame + 4, size - 4 < NAME_LENGTH ? size - 4 : NAME_LENGTH);
		break;
	}
	return size;
}

int usb_bulk_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout)
{
	int length = answer_length < size ? answer_length : size;

	if (answer_length == 0)
	{
		error_text = "stand-in: no answer pending";
		return -ETIMEDOUT;
	}
	memcpy(bytes, answer, length);
	answer_length = 0;
	return length;
}
